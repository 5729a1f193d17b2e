/*
 * STAND-IN for the memory test (not part of the product): the class in memtest.jar that
 * JVMHelper.checkMemorySetting runs as `java -Xmx<N>m -cp memtest.jar TestMemSetting`.
 * If the JVM could start with that heap it gets here: it prints the heap it got and exits with 0.
 */
public class TestMemSetting {
    public static void main(String[] args) {
        System.out.println("max heap " + Runtime.getRuntime().maxMemory() / 1048576 + " MB");
        System.exit(0);
    }
}
