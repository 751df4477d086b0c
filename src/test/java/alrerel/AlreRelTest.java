/*
 * Drives one hosted AlreRel through a fixed series of steps, each relying on the port and scanner
 * state the step before it left. Standard output goes into one shared buffer, so the status and
 * callback lines printed by the page stub can be compared word for word. Fake scanners are child
 * processes started with a device path: writing to their input types a code, and destroying them
 * unplugs them. Every check polls through waitFor until its condition holds or a deadline passes.
 */
package alrerel;

import static org.junit.Assert.*;

import browser.AppletPage;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import jssc.SerialPort;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One applet, hosted as AppletPage's main does, goes through these steps in order: AlreRel.serialPort is static. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlreRelTest {
    /**
     * Collects all that System.out prints; scan clears it before each code, so only that code's
     * lines are compared.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static AlreRel applet;
    /**
     * The scanner process that is plugged in now; unplugTheScanner kills whichever one is left at
     * the end.
     */
    private static Process scanner;

    @BeforeClass
    public static void openThePage() throws Exception {
        // Set before open, so the start-up status lines also land in printed; autoflush makes each
        // println reach the buffer at once.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        applet = AppletPage.open("CallbackName=onScan");
    }

    @AfterClass
    public static void unplugTheScanner() {
        if (scanner != null) scanner.destroy();
    }

    @Test
    public void step1_startPaintsTheRedPictureFromTheCodeBase() throws Exception {
        waitFor("the red picture at 10,5", 5000, () -> Color.RED.equals(picture()));
    }

    @Test
    public void step2_findsNoScannerThenTheOnePluggedIn() throws Exception {
        waitForStatus("Сканер не найден", Color.RED);
        // Until this line no scanner exists, so the applet must first report that it has none.
        scanner = plug("/dev/ttyUSB71");
        waitForStatus("Сканер готов к чтению", Color.GREEN);
    }

    @Test
    public void step3_aBusyNewPortFailsWhileTheScannerGoesOnAndOpensOnceFree() throws Exception {
        Process other = plug("/dev/ttyUSB72");
        SerialPort busy = new SerialPort("/dev/ttyUSB72");
        // openPort needs the device file, so the test waits for the child process to create it.
        waitFor("/dev/ttyUSB72", 3000, () -> new File("/dev/ttyUSB72").exists());
        busy.openPort();
        waitForStatus("Ошибка при инициализации", Color.RED);
        // While ttyUSB72 fails to open, the scanner on ttyUSB71 must still deliver its codes.
        scan("1\n", "status: Чтение...\nonScan: 1\nstatus: Код считан!\n");
        busy.closePort();
        // Unplugging the first scanner and releasing ttyUSB72 lets the applet open the second
        // port.
        scanner.destroy();
        scanner = other;
        waitForStatus("Сканер готов к чтению", Color.GREEN);
    }

    @Test
    public void step4_anUnpluggedScannerIsFoundWhenPluggedBackIn() throws Exception {
        scanner.destroy();
        waitForStatus("Сканер не найден", Color.RED);
        scanner = plug("/dev/ttyUSB72");
        waitForStatus("Сканер готов к чтению", Color.GREEN);
    }

    @Test
    public void step5_scannedCodesReachThePageCallback() throws Exception {
        scan("4601234567890\n", "status: Чтение...\nonScan: 4601234567890\nstatus: Код считан!\n");
        scan("ABC-42\n", "status: Чтение...\nonScan: ABC-42\nstatus: Код считан!\n");
    }

    @Test
    public void step6_aCallbackThePageLacksIsCaughtAndReadingGoesOn() throws Exception {
        // With a name the stub page lacks, call throws JSException, and its text must be printed
        // between the two status lines.
        applet.callbackFunction = "onScanned";
        scan("111\n", "status: Чтение...\nnetscape.javascript.JSException: onScanned is not a function\n"
                + "status: Код считан!\n");
        assertEquals("Код считан!", field("status"));
        applet.callbackFunction = "onScan";
        scan("222\n", "status: Чтение...\nonScan: 222\nstatus: Код считан!\n");
    }

    @Test
    public void step7_leavingThePageEndsThePollAndFreesThePort() throws Exception {
        applet.stop();
        applet.destroy();
        waitFor("the poll to end", 3000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-")));
        // This open can succeed only if destroying the applet closed the port.
        assertTrue(new SerialPort("/dev/ttyUSB72").openPort());
    }

    private static Process plug(String port) throws Exception {
        // The child's standard input is the scanner's key stream that scan writes to.
        return new ProcessBuilder("stubs/scanner", port).start();
    }

    private static void waitForStatus(String status, Color color) throws Exception {
        waitFor(status, 10000, () -> status.equals(field("status")) && color.equals(picture()));
    }

    private static void scan(String code, String expected) throws Exception {
        printed.reset();
        OutputStream keys = scanner.getOutputStream();
        keys.write(code.getBytes(StandardCharsets.US_ASCII));
        keys.flush();
        // The output must match exactly, so an extra or reordered line makes this wait time out.
        waitFor(expected, 5000, () -> expected.equals(printed.toString("UTF-8")));
    }

    private static Color picture() {
        // Paints into an offscreen image of the applet's preferred size and samples one pixel, so
        // the check tests only the colour drawn at 25,20.
        BufferedImage page = new BufferedImage(300, 50, BufferedImage.TYPE_INT_RGB);
        applet.paint(page.getGraphics());
        return new Color(page.getRGB(25, 20));
    }

    private static Object field(String name) throws Exception {
        Field field = AlreRel.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(applet);
    }

    private static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
        // The condition is checked first and then every 100 ms; the assertion fails only once the
        // deadline has passed, and its message includes what was printed.
        for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(100))
            assertTrue("waited for " + what + ", printed: " + printed.toString("UTF-8"),
                    System.currentTimeMillis() < end);
    }
}
