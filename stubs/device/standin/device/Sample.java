// Stand-in for a program on the device: with -debug the stand-in device runs it under a JDWP agent
// so that a debugger attached through the proxy has something to debug.
package standin.device;

/**
 * Counts forever, one tick every 200 ms; a breakpoint in tick() shows the locals count and square.
 */
public class Sample {
    public static void main(String[] args) throws InterruptedException {
        for (int count = 0; ; count++) {
            tick(count);
            Thread.sleep(200);
        }
    }

    static int tick(int count) {
        int square = count * count;
        return square;
    }
}
