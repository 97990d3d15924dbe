import static org.junit.Assert.*;

import java.awt.Frame;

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

    @After
    public void close() {
        if (frame != null) frame.dispose();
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
}
