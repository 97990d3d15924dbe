import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

/* MidiPlayer の動作テスト: main() が組み立てるウィンドウ (appletMode 0) を使う */
public class MidiPlayerTest {
    JFrame frame;

    // main() で起動し、そのウィンドウの MidiPlayer を返す
    MidiPlayer start() {
        MidiPlayer.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f instanceof JFrame) frame = (JFrame) f;
        }
        return (MidiPlayer) frame.getContentPane().getComponent(0);
    }

    // cond が成り立つまで待つ (最長 ms ミリ秒)
    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @After
    public void close() {
        if (frame == null) return;
        ((MidiPlayer) frame.getContentPane().getComponent(0)).btnStop.doClick();
        frame.dispose();
    }

    @Test
    public void startOpensWindowWithControls() {
        MidiPlayer md = start();
        assertEquals("MidiPlayer : simple MIDI Player　[Ver 1.2]", frame.getTitle());
        assertEquals(0, MidiPlayer.appletMode);
        assertTrue(md.btnPlay.isShowing() && md.btnPause.isShowing() && md.btnStop.isShowing());
        assertTrue(md.slTempo.isShowing() && md.cbTempo.isShowing() && md.p2c.isShowing());
        assertEquals(8, md.cbTitle.getItemCount());	// アプリケーションでは「MIDIﾌｧｲﾙ入力」が残る
        assertEquals("MIDIﾌｧｲﾙ入力", md.cbTitle.getItemAt(6));
    }

    @Test
    public void eachBundledTitlePlaysWithItsOwnLength() throws Exception {
        MidiPlayer md = start();
        for (int i : new int[] { 1, 2, 3, 4, 5, 0 }) {
            md.cbTitle.setSelectedIndex(i);
            assertEquals(md.mtitle[i] + ".mid", md.labFname.getText());
            assertEquals("" + (i + 2), md.labLen.getText());	// 2～7 秒
        }
        assertTrue(md.sequencer.isRunning());
        waitFor(() -> md.seqPos > 1000000 && md.nPlay == 1, 3000);	// 位置バーが進む
        waitFor(() -> md.sequencer == null, 3000);	// 最後まで演奏して終了
    }

    @Test
    public void appletPlaysTitleFromDocumentBase() throws Exception {
        MidiPlayer.appletMode = 1;
        MidiPlayer ap = new MidiPlayer();	// ホストと同じく引数なしで作り、init() を呼ぶ
        URL base = new File("../../").getCanonicalFile().toURI().toURL();	// リポジトリのルート
        ap.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        ap.init();
        assertEquals(6, ap.cbTitle.getItemCount());	// 「MIDIﾌｧｲﾙ入力」は消える
        ap.cbTitle.setSelectedIndex(1);
        assertEquals("fuyugeshiki.mid", ap.labFname.getText());
        assertEquals("3", ap.labLen.getText());
        assertTrue(ap.sequencer.isRunning());
        ap.btnStop.doClick();
    }
}
