/*
 * Drives MidiPlayer end to end through real Swing windows and the Java Sound sequencer, launching
 * it with main() and then working its fields directly: combo boxes, buttons, sliders and the
 * position bar. Each test then polls the player's shared state (sequencer, seqPos, nPlay, wp)
 * until the expected condition holds. start() leaves the launched JFrame in frame, so that close()
 * can stop playback and dispose the window after each test. waitFor turns asynchronous playback
 * into assertions that fail after a deadline. The applet test skips main(): it builds a MidiPlayer
 * with appletMode set to 1 and gives it a stub whose document base is the directory two levels up.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.sound.midi.Sequencer;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* MidiPlayer の動作テスト: main() が組み立てるウィンドウ (appletMode 0) を使う */
public class MidiPlayerTest {
    /**
     * Gives each test a fresh directory, so the copied MIDI file can carry its own name, own.mid,
     * which the player then shows in labFname.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written by start() and read by close(). In the applet test it stays null, so close() does
     * nothing there.
     */
    JFrame frame;

    // main() で起動し、そのウィンドウの MidiPlayer を返す
    MidiPlayer start() {
        MidiPlayer.main(new String[0]);
        // Windows disposed by earlier tests are no longer visible, so the visible JFrame kept here
        // is the one main() just opened. If main() returned before showing it, frame stays null
        // and the next line throws.
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible() && f instanceof JFrame) frame = (JFrame) f;
        }
        return (MidiPlayer) frame.getContentPane().getComponent(0);
    }

    // cond が成り立つまで待つ (最長 ms ミリ秒)
    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        // The condition is tested before the deadline, so a condition that is already true passes
        // at once. A timeout surfaces as an assertion failure with the message "timed out".
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // 位置バーの (x, y) を押す
    static void press(MidiPlayer md, int x, int y) {
        // dispatchEvent delivers the press on the calling thread. It uses one click, no modifiers
        // and button 1, at coordinates relative to labPos.
        md.labPos.dispatchEvent(new MouseEvent(md.labPos, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    // 「MIDIﾌｧｲﾙ入力」を選び、開いたファイル選択ダイアログを返す
    static JFileChooser openFileChooser(MidiPlayer md) throws InterruptedException {
        // Index 6 is the "MIDIﾌｧｲﾙ入力" entry. The selection is posted with invokeLater, so this
        // thread does not wait for it and stays free to poll for the dialog.
        SwingUtilities.invokeLater(() -> md.cbTitle.setSelectedIndex(6));
        // The lambda below can only capture effectively final locals, so the result goes out
        // through a one-element array.
        JFileChooser[] chooser = new JFileChooser[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The first component of any showing JDialog is taken as the chooser.
                if (w instanceof JDialog && w.isShowing())
                    chooser[0] = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
            }
            return chooser[0] != null;
        }, 3000);
        return chooser[0];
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
        // In application mode there are 8 entries. The applet test expects 6.
        assertEquals(8, md.cbTitle.getItemCount());	// アプリケーションでは「MIDIﾌｧｲﾙ入力」が残る
        assertEquals("MIDIﾌｧｲﾙ入力", md.cbTitle.getItemAt(6));
    }

    @Test
    public void eachBundledTitlePlaysWithItsOwnLength() throws Exception {
        MidiPlayer md = start();
        // Index 0 comes last, so the title left playing is the shortest one.
        for (int i : new int[] { 1, 2, 3, 4, 5, 0 }) {
            md.cbTitle.setSelectedIndex(i);
            assertEquals(md.mtitle[i] + ".mid", md.labFname.getText());
            // Title i reports a length of i + 2. For example, index 5 shows "7" and index 0 shows
            // "2".
            assertEquals("" + (i + 2), md.labLen.getText());	// 2～7 秒
        }
        assertTrue(md.sequencer.isRunning());
        waitFor(() -> md.seqPos > 1000000 && md.nPlay == 1, 3000);	// 位置バーが進む
        // Title 0 lasts two seconds. After it ends the player clears sequencer to null.
        waitFor(() -> md.sequencer == null, 3000);	// 最後まで演奏して終了
    }

    @Test
    public void appletPlaysTitleFromDocumentBase() throws Exception {
        MidiPlayer.appletMode = 1;
        MidiPlayer ap = new MidiPlayer();	// ホストと同じく引数なしで作り、init() を呼ぶ
        // The tests run two levels below the repository root, the same assumption as the
        // "../../mid" path used later.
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
        // In applet mode two of the eight application entries are gone.
        assertEquals(6, ap.cbTitle.getItemCount());	// 「MIDIﾌｧｲﾙ入力」は消える
        ap.cbTitle.setSelectedIndex(1);
        assertEquals("fuyugeshiki.mid", ap.labFname.getText());
        assertEquals("3", ap.labLen.getText());
        assertTrue(ap.sequencer.isRunning());
        ap.btnStop.doClick();
    }

    @Test
    public void pauseStopsWhereItIsAndResumesFromThere() throws Exception {
        MidiPlayer md = start();
        md.cbTitle.setSelectedIndex(5);
        waitFor(() -> md.seqPos > 500000, 3000);
        md.btnPause.doClick();
        assertFalse(md.sequencer.isRunning());
        assertEquals(Color.RED, md.btnPause.getForeground());
        long pos = md.sequencer.getMicrosecondPosition();
        // The position must stay frozen for 300 ms while paused.
        Thread.sleep(300);
        assertEquals(pos, md.sequencer.getMicrosecondPosition());
        md.btnPause.doClick();
        assertTrue(md.sequencer.isRunning());
        assertEquals(Color.BLACK, md.btnPause.getForeground());
        long resumed = md.sequencer.getMicrosecondPosition();
        // Resuming must continue within 0.2 s of the paused position rather than restart.
        assertTrue(resumed >= pos && resumed < pos + 200000);
    }

    @Test
    public void stopThenPlayStartsChosenTitleFromBeginning() throws Exception {
        MidiPlayer md = start();
        md.cbTitle.setSelectedIndex(5);
        waitFor(() -> md.seqPos > 500000, 3000);
        Sequencer played = md.sequencer;
        md.btnStop.doClick();
        // Stop releases the sequencer entirely, while the old instance stays stopped.
        assertNull(md.sequencer);
        assertFalse(played.isRunning());
        md.btnPlay.doClick();
        // Play reuses the still-selected index 5 and starts near the beginning, under 0.3 s.
        assertEquals("koujounotsuki.mid", md.labFname.getText());
        assertTrue(md.sequencer.isRunning());
        assertTrue(md.sequencer.getMicrosecondPosition() < 300000);
    }

    @Test
    public void ownMidiFilePlaysAndPlaysAgain() throws Exception {
        MidiPlayer md = start();
        File own = new File(tmp.getRoot(), "own.mid");
        Files.copy(new File("../../mid/isshuukan.mid").toPath(), own.toPath());
        JFileChooser chooser = openFileChooser(md);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(own);
            chooser.approveSelection();
        });
        waitFor(() -> md.sequencer != null && md.sequencer.isRunning(), 3000);
        assertEquals("own.mid", md.labFname.getText());
        // After a file is input, the combo shows index 7 instead of staying on 6.
        assertEquals(7, md.cbTitle.getSelectedIndex());	// 「...(曲目選択)...」
        assertEquals("6", md.labLen.getText());
        md.btnStop.doClick();
        // With index 7 selected, Play replays the last chosen file, so the length stays "6".
        md.btnPlay.doClick();	// 前入力したファイルを再演奏
        assertEquals("6", md.labLen.getText());
        assertTrue(md.sequencer.isRunning());
        md.btnStop.doClick();
        JFileChooser cancelled = openFileChooser(md);
        SwingUtilities.invokeAndWait(() -> cancelled.cancelSelection());
        // Playback was stopped before the chooser opened, and cancelling starts nothing new.
        assertNull(md.sequencer);	// 取消しでは何も演奏しない
    }

    @Test
    public void tempoSliderSetsTempoFactor() throws Exception {
        MidiPlayer md = start();
        md.cbTitle.setSelectedIndex(5);
        // The slider value is divided by 100 to get the tempo factor, so 250 gives 2.5.
        md.slTempo.setValue(250);
        assertEquals("tempo : 250", md.labTempo.getText());
        assertEquals(2.5f, md.sequencer.getTempoFactor(), 0.001f);
    }

    @Test
    public void repeatTwicePlaysTwiceThenStops() throws Exception {
        MidiPlayer md = start();
        md.cbN.setSelectedItem("2");
        md.btnPlay.doClick();	// G線上のアリア (2 秒)
        waitFor(() -> !md.sequencer.isRunning(), 3000);	// 1 回目と 2 回目の間に
        // Play is pressed again in the gap after the first pass.
        md.btnPlay.doClick();	// 再び PLAY: 前の監視スレッドはもう数えない
        long t = System.currentTimeMillis();
        assertEquals(2, md.sequencer.getLoopCount());
        waitFor(() -> md.nPlay == 2 && md.seqPos < 1000000, 3000);
        assertTrue(md.sequencer.isRunning());
        waitFor(() -> md.sequencer == null, 3000);
        assertEquals(2, md.nPlay);
        // Two passes of a 2 s title take more than 3 s measured from the second press.
        assertTrue(System.currentTimeMillis() - t > 3000);	// 2 回分演奏した
    }

    @Test
    public void clickOnPositionBarSeeks() throws Exception {
        MidiPlayer md = start();
        md.cbTitle.setSelectedIndex(5);
        // wp becomes non-zero once the bar has been laid out.
        waitFor(() -> md.wp > 0, 3000);
        // y = 2 falls outside the bar vertically, so the tick barely moves.
        press(md, md.wp / 2, 2);	// バーの外: 何もしない
        assertTrue(md.sequencer.getTickPosition() < md.seqLenTick / 10);
        // The bar runs from x = 5 to wp - 5. With wp = 210, x = 5 + 200 * 3 / 4 = 155, so the tick
        // lands between 70% and 80% of seqLenTick.
        press(md, 5 + (md.wp - 10) * 3 / 4, md.hp / 2);	// バーの 3/4
        long tick = md.sequencer.getTickPosition();
        assertTrue(tick > md.seqLenTick * 7 / 10 && tick < md.seqLenTick * 8 / 10);
    }

    @Test
    public void tempoVariationDrivesTempoWhilePlaying() throws Exception {
        MidiPlayer md = start();
        md.cbTempo.setSelectedIndex(1);	// sine
        md.cbCyc.setSelectedItem("2");
        md.slw2.setValue(300);
        assertEquals("tempo max.: 　300", md.labw2.getText());
        md.cbTitle.setSelectedIndex(5);
        // 最初の 1/4 周期はサイン波の山: 中央 (300 + 50) / 2 = 175 より速い
        waitFor(() -> md.seqPos > md.seqLen / 20 && md.seqPos < md.seqLen / 8, 3000);
        waitFor(() -> md.slTempo.getValue() > 200, 1000);
        // Reading on the EDT keeps the slider value and the tempo factor from changing between the
        // two reads.
        SwingUtilities.invokeAndWait(() ->	// 描画と同じスレッドで読む
                assertEquals(md.slTempo.getValue() / 100f, md.sequencer.getTempoFactor(), 0.001f));
        // 終了後は (max + min) / 2
        waitFor(() -> md.sequencer == null && md.slTempo.getValue() == 175, 6000);
    }
}
