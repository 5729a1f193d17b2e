/*
 * STAND-IN for the game (not part of the product): the class that GameProcess starts from the mod's
 * bin/minecraft.jar. The stand-in server puts it there. It prints START (GameProcess waits for exactly
 * that first line), then its arguments and the org.norredex.* system properties, and exits with 0
 * or with N from -Dstandin.exit=N.
 */
package net.minecraft.client;

import java.util.TreeSet;

public class Minecraft {
    public static void main(String[] args) {
        System.out.println("START");
        System.out.println("args: " + String.join(" ", args));
        for (String key : new TreeSet<>(System.getProperties().stringPropertyNames()))
            if (key.startsWith("org.norredex."))
                System.out.println(key + "=" + System.getProperty(key));
        System.out.flush();
        System.exit(Integer.getInteger("standin.exit", 0));
    }
}
