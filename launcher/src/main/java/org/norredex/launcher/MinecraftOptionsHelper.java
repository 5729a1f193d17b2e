/*
 * Rewrites options.txt in the launcher's working directory so that its resourcePacks entry lists
 * only the given pack, and creates the file when it is absent.
 */
package org.norredex.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class MinecraftOptionsHelper {

    /** Makes the resource pack in resourcepacks/ the game's active one, keeping the other lines of options.txt. */
    public static void setActiveTexturePack(String fileName) {
        File options = new File(WorkingDirectory.getWorkingDirectory(), "options.txt");
        // For fileName pack.zip this gives resourcePacks:["pack.zip"]. The name is inserted as it
        // is.
        String packLine = "resourcePacks:[\"" + fileName + "\"]";
        try {
            List<String> lines = new ArrayList<>();
            if (options.exists()) {
                lines.addAll(Files.readAllLines(options.toPath(), StandardCharsets.UTF_8));
            }
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++) {
                // Every resourcePacks line is replaced, not only the first, so duplicate lines all
                // end up the same.
                if (lines.get(i).startsWith("resourcePacks:")) {
                    lines.set(i, packLine);
                    replaced = true;
                }
            }
            if (!replaced) {
                lines.add(packLine);
            }
            Files.write(options.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
