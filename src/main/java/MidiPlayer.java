/*
 * Plays MIDI tunes through a javax.sound.midi Sequencer in a Swing panel that runs either as an
 * applet or, through main, inside a JFrame. The buttons, the tune combo and the sliders call
 * playMIDI, setPause and setTempo. playMIDI loads a bundled tune or a chosen file, starts the
 * sequencer and launches a monitor thread. That thread's run loop polls the position every 10 ms,
 * handles the repeat count and calls repaint. Each repaint redraws the position bar and the
 * tempo-variation curve, and drawing the curve writes the current curve value into the tempo
 * slider, whose listener passes it to the sequencer as a tempo factor. The sequencer, seqPos and
 * seqLen fields are shared between the event thread and the monitor thread.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Random;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//-----------------------------------------------------------------
public class MidiPlayer extends JApplet implements Runnable {
    static String version = "[Ver 1.2]";
    
    /**
     * Read by init and playMIDI to choose between URL loading relative to the applet's document
     * base (1) and file loading from a relative path (0); main sets it to 0 before building the
     * panel.
     */
    static int appletMode = 1;	//1 :applet , 0 :win application
    
    /**
     * Passed to new Thread in playMIDI so that run executes on this instance.
     */
    MidiPlayer pf = this;
    /**
     * Holds the newest monitor thread; run exits as soon as it sees that it is no longer this
     * thread, so starting a new play retires the old monitor.
     */
    Thread th;
    int startFlag = 0;
    String curDir = ".";
    String fName = "";
    File fileMIDI = null;

    JPanel p1 = new JPanel();    	//	(3,5)

    JButton btnPlay = new JButton("PLAY");	//	(1,1)
    JButton btnPause = new JButton("PAUSE");	//	(1,2)
    JButton btnStop = new JButton("STOP");	//	(1,3)
    /**
     * Entries are matched by index: the first six name the tunes in mtitle, index 6 opens a file
     * chooser and index 7 is a placeholder; applet mode removes the last two.
     */
    Object[] item1 = {"G線上のアリア",	"冬景色",	"幸せなら手をたたこう",	"大きな古時計",
			"一週間",	"荒城の月",	"MIDIﾌｧｲﾙ入力",	"...(曲目選択)..." };
    /**
     * Base names of the bundled files, loaded as mid/<name>.mid; its length (6) is the boundary
     * playMIDI uses between bundled tunes and file input.
     */
    String[] mtitle = { "AirOnGstring", "fuyugeshiki", "shiawasenara", "ookinafurudokei", 
    				"isshuukan", "koujounotsuki" };
    JComboBox cbTitle = new JComboBox(item1);	// 	(1,4)
    JLabel labFname = new JLabel("", JLabel.CENTER);	//	(1,5)
    JLabel labTempo = new JLabel("tempo : 100", JLabel.CENTER);		//(2,1)
    JLabel labVol = new JLabel("volume : 100", JLabel.CENTER);		//(2,2)
    /**
     * Tempo in percent, 0 to 600, where 100 is normal speed; setTempo divides it by 100 to get the
     * sequencer tempo factor.
     */
    JSlider slTempo = new JSlider(JSlider.HORIZONTAL, 0, 600, 100);	//(3,1)
    JSlider slVol = new JSlider(JSlider.HORIZONTAL, 0, 200, 100);
    /**
     * Repeat counts as strings; playMIDI and run parse the selected entry with Integer.parseInt.
     */
    Object[] item2 = { "1", "2", "3", "4", "5", "10", "999" };
    JComboBox cbN = new JComboBox(item2);	//	(3,3)
    JLabel labPos;	//	(3,5)
    /**
     * Width and height of labPos, captured on each paint and later used by the mouse handler to
     * hit-test the bar.
     */
    int wp, hp;
    JLabel labLen = new JLabel("", JLabel.CENTER);	//	(3,4)

    JPanel p2 = new JPanel();	//	( 1,2 )
    JPanel p2w = new JPanel();    	//	( 4,2 )

	//	左カラムのコントロール
    JLabel labw1 = new JLabel("tempo variation");	//(1,1)
    JLabel labw2 = new JLabel("tempo max.: 　200");	//(2,1)
    JLabel labw3 = new JLabel("tempo min.: 　50");	//(3,1)
    JLabel labw4 = new JLabel("tempo cycles");		//(4,1)
    /**
     * Index 0 turns tempo variation off; indices 1 to 5 select the curve shape cases used in
     * drawTempoCurve.
     */
    Object[] itemw1 = {"なし","sine（サイン波）","triangle（３角波）","saw（のこぎり状波）",
    			"rectangle（矩形波）","random（ランダム）"};
    JComboBox cbTempo = new JComboBox(itemw1);	//	(1,2)
    /**
     * Upper tempo bound for the variation curve; its default of 200 matches tempoMax.
     */
    JSlider slw2 = new JSlider(JSlider.HORIZONTAL, 0, 600, 200);
    /**
     * Lower tempo bound; nothing forces it below slw2, so drawTempoCurve allows tempoMin greater
     * than tempoMax.
     */
    JSlider slw3 = new JSlider(JSlider.HORIZONTAL, 0, 600, 50);
    Object[] itemw4 = { "1", "2", "3", "4", "5", "10", "20" };
    JComboBox cbCyc = new JComboBox(itemw4);		//(4,2)

    JPanel p2c;	//	( 1,2 )
    /**
     * Size of the curve panel, captured on each paint for drawTempoCurve.
     */
    int w2c, h2c;
    int tempoMax = 200;
    int tempoMin = 50;
    /**
     * Number of curve cycles across the tune's length, re-read from cbCyc on each curve paint.
     */
    int tempoCyc = 1;


    Sequencer sequencer = null;
    /**
     * Tune length in microseconds; drawing code and run divide by it, so drawing returns early
     * while it is 0.
     */
    long seqLen = 0;
    /**
     * Length in MIDI ticks, used by setTickPos to map a click to a tick.
     */
    long seqLenTick = 0;
    /**
     * Latest position in microseconds, written by the monitor thread and read by both paint
     * routines.
     */
    long seqPos;
    int bgm = 0;
    /**
     * Toggled only by setPause(1); PLAY, STOP and a tune change reset it to 0 through setPause(0).
     */
    int pause = 0; // 1 :paused
    int tempoS;
    int nPlay = 0;
    Random rand = new Random();
    // ---------------------------------------------------------------
    ActionListener alis; //self define
    ItemListener ilis; //self define
    ChangeListener clis;

    // ---------------------------------------------------------------
    public static void main(String[] args) {
        // Must be set before the panel is built, because init reads it to decide which combo
        // entries to keep.
        appletMode = 0;		//application様に設定
        JFrame frMIDI = new JFrame ("MidiPlayer : simple MIDI Player　" + version);
        MidiPlayer md = new MidiPlayer("Win");
        frMIDI.getContentPane().add (md);
        frMIDI.setSize (600, 350);
        frMIDI.setVisible(true);
        frMIDI.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
    // ---------------------------------------------------------------
    public MidiPlayer() {
    }
    // ---------------------------------------------------------------
    public MidiPlayer(String win) {
        // The application path calls init itself; the applet path relies on the applet container
        // calling init after the no-arg constructor.
        init();
    }
    // ---------------------------------------------------------------
    public void init() {

    Container cp = this.getContentPane();
    cp.setLayout(new BorderLayout()); // BorderLayout

        Border bConP = BorderFactory.createLineBorder(Color.green, 1);	//console
        Border bButton = BorderFactory.createRaisedBevelBorder();	//button
        Border bCurve = BorderFactory.createLineBorder(Color.orange, 2);
        TitledBorder  bTitle = BorderFactory.createTitledBorder(bConP,"file name:");
    //---------------------------------
        p1.setLayout(new GridLayout(3,5));

            p1.add(btnPlay);	//	(1,1)
            btnPlay.setBorder(bButton);
            p1.add(btnPause);	//	(1,2)
            btnPause.setBorder(bButton);
            p1.add(btnStop);	//	(1,3)
            btnStop.setBorder(bButton);
            p1.add(cbTitle);	// 	(1,4)
		// Applet mode can only load bundled tunes by URL, so the file-input and placeholder
		// entries are dropped.
		if ( appletMode == 1)	cbTitle.removeItem("MIDIﾌｧｲﾙ入力");
		if ( appletMode == 1)	cbTitle.removeItem("...(曲目選択)...");

            p1.add(labFname);	//	(1,5)
		labFname.setBorder(bTitle);
            p1.add(labTempo);	//	(2,1)
            p1.add(labVol);	//	(2,2)
            p1.add(new JLabel("repeat_N", JLabel.CENTER));
            p1.add(new JLabel("length (sec)", JLabel.CENTER));
            p1.add(new JLabel("position", JLabel.CENTER));

            p1.add(slTempo);	//	(3,1)
                slTempo.setBorder(bConP);
                slTempo.setMajorTickSpacing(200);
                slTempo.setMinorTickSpacing(20);
                slTempo.setPaintLabels(true);
                slTempo.setPaintTicks(true);
//     slVol さしあたり無効
            JLabel labVdmy = new JLabel();	//	(3,2)
            p1.add(labVdmy);
            labVdmy.setBorder(bConP );
            p1.add(cbN);	//	(3,3)
            // This anonymous label paints the playback position bar on top of its normal rendering
            // and records its size for the click handler.
            labPos = new JLabel() {
                    @Override
                    public void paint(Graphics g) {
                        super.paint(g);
                        wp = this.getWidth();
                        hp = this.getHeight();
                        paintPosition(g);
                    }
            };
            p1.add(labLen);	//	(3,4)
            labLen.setBorder(bConP);
            p1.add(labPos);	//	(3,5)
            labPos.setBorder(bConP);

            cp.add(p1, "North");

    //---------------------------------	(1,2 )
        p2.setLayout(new GridLayout(1,2));

        p2.setBorder(bCurve);

            p2w.setLayout(new GridLayout(4,2));
            p2w.setBorder(bCurve);
                p2w.add(labw1);		//　(1,1 )
                labw1.setBorder(bConP );
                p2w.add(cbTempo);	// (1,2 )
                p2w.add(labw2);		// (2,1 )
                labw2.setBorder(bConP);
                p2w.add(slw2);		// (2,2 )
                slw2.setBorder(bConP );
                slw2.setMajorTickSpacing(200);
                slw2.setMinorTickSpacing(20);
                slw2.setPaintLabels(true );
                slw2.setPaintTicks(true);
                p2w.add(labw3);		// (3,1 )
                labw3.setBorder(bConP );
                p2w.add(slw3);		// (3,2 )
                slw3.setBorder(bConP );
                slw3.setMajorTickSpacing(200);
                slw3.setMinorTickSpacing(20);
                slw3.setPaintLabels(true );
                slw3.setPaintTicks(true);
                p2w.add(labw4);		// (4,1 )
                labw4.setBorder(bConP );
                p2w.add(cbCyc);		// (4,2)

            p2.add(p2w);

            //----------
            p2c = new JPanel() {		// p2c 
                    @Override
                    public void paint(Graphics g) {		// p2c
                        super.paint(g);
                        w2c = this.getWidth();
                        h2c = this.getHeight();
                        drawTempoCurve(g);
                    }
            };				// p2c end
            p2.add(p2c);
                p2c.setBorder(bConP );

	cp.add(p2, "Center");
        //-------------------------------------------------------
        alis = new ActionListener() {	//pressed button
                public void actionPerformed(ActionEvent e) {
                    if (e.getSource() == btnPlay) {
                        // Clears the pause flag first so that a later PAUSE press stops instead of
                        // resuming; playMIDI(0) replays the last chosen file when the file entries
                        // are selected.
                        setPause( 0 );
                        playMIDI(0);
                    }
                    else if (e.getSource() == btnPause) {
                        setPause( 1 );
                    }
                    else if (e.getSource() == btnStop) {
                        // Closing and nulling the sequencer also ends the monitor thread, which
                        // returns on its next poll when it finds sequencer null.
                        setPause( 0 );
                        if( sequencer != null )	{ sequencer.stop(); sequencer.close(); }
                        sequencer = null;
                    }
                    //---------------------------------
                    repaint();
                }
        };

            btnPlay.addActionListener(alis);
            btnPause.addActionListener(alis);
            btnStop.addActionListener(alis);
        //-------------------------------------------------------
        ilis = new ItemListener() {
                //	ComboBoxは選択が変更されたときのみ，通知が
		public void itemStateChanged( ItemEvent e ) {
                    // A combo change fires both a DESELECTED and a SELECTED event; returning on
                    // DESELECTED makes each change start playback only once.
                    if (e.getStateChange() == ItemEvent.DESELECTED) return;
                    if (e.getSource() == cbTitle){
                            setPause( 0 );
                            // playType 1 opens the file chooser when the file-input entry is
                            // selected; any bundled tune starts playing at once.
                            playMIDI( 1 );
                    }
                }
        };

            cbTitle.addItemListener(ilis);
        //-------------------------------------------------------
        clis = new ChangeListener() {
		public void stateChanged( ChangeEvent e){
			Object tmp = e.getSource();
			// slTempo also changes when drawTempoCurve sets its value, so this path is how the
			// variation curve reaches the sequencer.
			if( tmp == slTempo ) setTempo();
			else if( tmp == slVol) setVol();
			else if( tmp == slw2) setTempoMax();
			else if( tmp == slw3) setTempoMin();
		}
        };

            slTempo.addChangeListener(clis);
            slVol.addChangeListener(clis);
            slw2.addChangeListener(clis);
            slw3.addChangeListener(clis);
        //-------------------------------------------------------
        labPos.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    int x = e.getX();
                    int y = e.getY();
                    // Accepts clicks only inside the drawn bar, which spans x from 5 to wp-5 and
                    // the middle third of the height. For example, with wp = 110, a click at x =
                    // 55 passes px = 50 over a width of 100, which seeks to half the tick length.
                    if (x > 5 && x < wp - 5 && y > hp / 3 + 5 && y < hp * 2 / 3 + 5) {
                            setTickPos(wp - 10, x - 5);
                }}
        });     // labPos.addMouseListener

        // The volume controls are hidden, and setVol only updates the label text.
        labVol .setVisible( false );
        slVol .setVisible( false );
        repaint();

        setToolTip();

    }
    /* ---------------------------------------------------------------
            x1, y1, color1, x2, y2, color2
    */
    public void drawGradation(Graphics g, int x1, int y1, Color col1, int x2, int y2, Color col2) {
        // Draws one horizontal line per row from y1 to y2, each painted with a fresh
        // GradientPaint, so the result is a colour ramp along x over that band.
        Graphics2D g2 = (Graphics2D) g;
        /* 変数yを開始座標のy1～終了座標y2までループする */
        for (int y = y1; y <= y2; y++) {
                /* 開始点と終了点の座標に、それぞれ色を指定する */
                GradientPaint grade = new GradientPaint(x1, y, col1, x2, y, col2);
                /* グラデーションを実装する線を引く */
                Line2D.Double line = new Line2D.Double(x1, y, x2, y);
                /* 指定した色のグラデーションの線を設定する */
                g2.setPaint(grade);
                /* グラデーションを実装する線を、変数yで指定した位置に描写(できるようにループさせている) */
                g2.draw(line);
        }
    }
    /* ---------------------------------------------------------------
    *  
    */
    public void drawTempoCurve(Graphics g) {
        // Index 0 means no variation: only the axes are drawn, and the tempo slider is left alone.
        int tp = cbTempo.getSelectedIndex();
        int ns = 100;	//number of cycle steps
        int mg = 10;	//border をカバーする空き幅
        int yb = 20;	//border をカバーする空き高
        int x0 = mg;	// X start
        int y0 = h2c / 2;	// Y centre
        int x1 = w2c - mg;	// X end
        int y1 = y0;	// Y end
        int ya = h2c / 2 - yb;	// Y amplitude
        int xp = x0;	//previous point
        int yp = y1;	//previous point
        int xc = 0;	//current point
        int yc = 0;	//current point
        // Centre and half-range of the variation. With max 200 and min 50, dyc = 125 and dya = 75.
        // If min exceeds max, dya is negative; the y mapping divides by |dya| while dy keeps the
        // sign of dya, so the curve is drawn mirrored.
        int dyc = (tempoMax + tempoMin) / 2;		// y centre
        int dya = (tempoMax - tempoMin) / 2;		// y amplitude
        int dy = 0;
        //【情報】tempoはcbTempo.getSelectedIndex()が0以外の時にのみ適用
        //		tempoMaxとtempoMinはcbTempo.getSelectedIndex()の値にかかわらず適用
        tempoCyc = Integer.parseInt( (String)(cbCyc.getSelectedItem()));

        this.setBackground(Color.WHITE);

        g.setColor(Color.BLACK);
        g.drawLine(x0, y0, x1, y1);	//horizontal
        g.drawLine(x0, y0 - ya, x0, y0 + ya);	//vertical

        // Without a loaded tune there is no length to scale the x axis against, so only the axes
        // are drawn.
        if (sequencer == null) return;
        if (seqLen == 0) return;

        //---------------------------------------
        if (tp == 0) return;
        // Equal max and min give dya = 0, which the y mapping divides by, so drawing stops here.
        if ( dya == 0) return;

        //---------------------------------------
        //	excute drawing
        //---------------------------------------
	g.drawString( dyc+"", mg+2, h2c/2);
	g.drawString( Math.max( tempoMax, tempoMin)+"", mg+2, yb );
	g.drawString( Math.min( tempoMax, tempoMin)+"", mg+2, h2c-yb );
	g.drawString( "tempo  (normal = 100)", w2c/3, yb-2 );
	g.drawString( seqLen/1000000+"", w2c-3*mg, h2c/2 );
	g.drawString( "(sec)", w2c-3*mg, h2c/2+yb );

        // The product is negative only when 100 lies strictly between max and min. With dyc = 125
        // and dya = 75, 100 - 125 = -25 puts the grey line a third of the amplitude below the
        // centre.
        if( (tempoMax-100)*(tempoMin-100)<0 ){		//変動範囲に100を含む場合は薄線で100を追加表示
        	g.setColor(Color.GRAY);
        	int y100 = h2c / 2 - (h2c / 2 - yb) * ( 100-dyc )/Math.abs(dya);
		g.drawLine(x0, y100, x1, y100 );	//horizontal
		g.drawString( "100", mg+2, y100 );
       	}
     

        if(tp != 5 ){	//sin,triangle,saw,rect
		g.setColor(Color.BLUE);
		// Draws the full planned curve in blue. x spans ns * tempoCyc steps, and ix = i % ns
		// restarts each cycle, so i = 100 gives ix = 0.
		for (int i = 1; i <= ns*tempoCyc ; i++) {
			int ix = i % ns;
			switch(tp){
			case 1:
				dy = (int)(dya * Math.sin(2 * Math.PI * ix / ns));
				break;
			case 2:
				if (ix < ns / 2) {
					// Rising half of the triangle: with dya = 75, ix = 0 gives -75, 25 gives 0 and
					// 49 gives 72.
					dy = 2*dya * ix / (ns / 2) - dya ;
				} else {
					// Falling half, which reduces to 3*dya - 3*dya*ix/50: ix = 50 gives 75 and ix
					// = 99 gives -72.
					dy = 2*dya - dya * 2 * ix / (ns / 2) + dya ;
				}
				break;
			case 3:
				// Sawtooth rises over each whole cycle: with dya = 75, ix = 0 gives -75 and 99
				// gives 73.
				dy = dya * 2 * ix / ns - dya ;
				break;
			case 4:
				if ( ix < ns / 2) {
					dy = dya ;
				} else {
					dy = -dya ;
				}
			} //switch
			xc = x0 + ( x1-x0 )* i / (ns * tempoCyc );
			// Maps dy to pixels so that |dy| = |dya| reaches the full amplitude ya above or below
			// the centre line.
			yc = y0 - ya * dy/Math.abs(dya);
			g.drawLine(xp, yp, xc, yc);
			xp = xc;
			yp = yc;
		}	//	for
	}	//	ランダム以外
	else {		//ランダム
            // The random case has no planned curve. Reseeding with 0 on each paint makes the red
            // path below repeat the same values, so already played segments stay in place between
            // repaints.
            rand.setSeed( 0 );
        }

        //--------------------------------
        g.setColor(Color.RED);
        xp = x0;
        yp = y0;
        // Traces the curve in red only up to the played fraction. For example, with 3 cycles and
        // half the tune played, the loop runs to i = 150. The dy left by the last step is the
        // current curve value.
        for (int i = 1; i <= ns*tempoCyc*seqPos/seqLen; i++) {
        	int ix = i % ns;
                switch(tp){
              	case 1:
              		dy = (int)(dya * Math.sin(2 * Math.PI * ix / ns));
              		break;
              	case 2:
              		if (ix < ns / 2) {
              		dy = 2*dya * ix / (ns / 2) - dya ;
              		} else {
              		dy = 2*dya - dya * 2 * ix / (ns / 2) + dya ;
              		}
              		break;
              	case 3:
              		dy = dya * 2 * ix / ns - dya ;
              		break;
              	case 4:
              		if ( ix < ns / 2) {
              			dy = dya ;
              		} else {
              			dy = -dya ;
              		}
                	break;
                case 5:
                	// Random offset across the whole range: with max 200 and min 50 this is
                	// nextInt(151) - 75, giving -75 to 75.
                	dy = rand.nextInt( Math.abs( tempoMax -tempoMin) +1 ) - Math.abs( dya ) ;
                	break;
                } //switch
              	xc = x0 + ( x1-x0 )* i / (ns * tempoCyc );
              	yc = y0 - ya * dy/Math.abs(dya);
                g.drawLine(xp, yp, xc, yc);
                xp = xc;
                yp = yc;
        }	//	for
	// Writes the current curve value into the tempo slider; its listener calls setTempo, so the
	// tempo is updated on every repaint. When the loop did not run, dy is still 0, and the tempo
	// is set to the centre dyc.
	slTempo.setValue( dyc+dy );
        setTempo();
        //--------------------------------
        g.setColor(Color.GREEN);
        // Marks the current position with a vertical line down to the centre line and a
        // three-pixel-thick line back to the start.
        g.drawLine(xp, yp, xp, y0);	//vertical
        g.drawLine(x0, y0, xp, y0);	//horizontal
        g.drawLine(x0, y0-1, xp, y0-1);	//horizontal
        g.drawLine(x0, y0+1, xp, y0+1);	//horizontal
	//---------------------------------------
        int xw = w2c - 2*mg;	//カラーパターン1回分の幅
        // Shifts the stripe pattern left by one width and then right in step with progress, so the
        // colour band scrolls as the tune plays.
        int xa = x0 - xw + (int)( xw * seqPos/seqLen );	//カラーパターン繰返しをカバーする場合
        // Draws two pattern copies, each two widths long, so the shifted start still covers the
        // whole width.
        for( int m=0; m<2; m++){
            drawGradation(g, xa+xw*0/3, h2c-yb/2, Color.RED, xa+xw*1/3, h2c, Color.GREEN);
            drawGradation(g, xa+xw*1/3, h2c-yb/2, Color.GREEN, xa+xw*2/3, h2c, Color.BLUE);
            drawGradation(g, xa+xw*2/3, h2c-yb/2, Color.BLUE, xa+xw*3/3, h2c, Color.RED);
            drawGradation(g, xa+xw*3/3, h2c-yb/2, Color.RED, xa+xw*4/3, h2c, Color.GREEN);
            drawGradation(g, xa+xw*4/3, h2c-yb/2, Color.GREEN, xa+xw*5/3, h2c, Color.BLUE);
            drawGradation(g, xa+xw*5/3, h2c-yb/2, Color.BLUE, xa+xw*6/3, h2c, Color.RED);
            xa += xw ;
        }
        g.setColor(Color.GREEN);
        // Small green triangle at xc, which holds the x of the last point computed by the curve
        // loops.
        g.drawLine(xc, h2c-yb/2, xc+yb/6, h2c-yb/2-yb/3);
        g.drawLine(xc, h2c-yb/2, xc-yb/6, h2c-yb/2-yb/3);
        g.drawLine(xc-yb/6, h2c-yb/2-yb/3, xc+yb/6, h2c-yb/2-yb/3);
        
        // Blanks the band inside the left and right margins, where the scrolled stripes run past
        // the axis ends.
        g.clearRect(1, h2c-yb/2, mg-1, yb/2);   //左側クリア
        g.clearRect(w2c-mg, h2c-yb/2, mg-1, yb/2);      //右側クリア
    }
    // ---------------------------------------------------------------

    /*------------------------------------------------------------
       FileChooser で MIDIﾌｧｲﾙを選択
    ----------------------------------------------------------------*/
    public File fileIN(){
        // Opens a chooser at the last used folder. On approval it remembers that folder and the
        // file name for the label; on cancel it returns null.
        System.out.println("+++ fileIN +++" );

        JFileChooser chooser = new JFileChooser(curDir);
        int returnVal = chooser.showOpenDialog(this);
        File fname = chooser.getSelectedFile();
        if (returnVal == JFileChooser.APPROVE_OPTION && fname != null ) {
                 curDir = fname.getParent();
                 fName = fname.getName();
                 return fname;
        }
        else return null;
    }
    // ---------------------------------------------------------------
    public void paintPosition(Graphics g) {
        g.setColor(Color.BLUE);
        // Outline of the bar in the middle third of the label, with nine dividers cutting it into
        // tenths.
        g.drawRect(4, hp / 3 + 4, wp - 8, hp / 3 + 2);
        for (int i = 1; i < 10; i++) {
            g.drawLine(4 + (wp - 8) * i / 10, hp / 3 + 4, 4 + (wp - 8) * i / 10, hp * 2 / 3 + 5);
        }
        if (sequencer == null) return;
        if (seqLen == 0) return;
        // Shows the current pass number (nPlay) and the elapsed whole seconds.
        g.drawString("[ " + nPlay + " ] 　" + seqPos / 1000000, wp / 3, hp / 3);
        g.setColor(new Color(0xaaFFaa));
        // Fill width is the played fraction of the inner width: with wp = 110 and half the tune
        // played, wb = 50.
        int wb = (int) ((wp - 10) * seqPos / seqLen);
        g.fillRect(5, hp / 3 + 5, wb, hp / 3);
        g.setColor(Color.GREEN);
        g.drawLine(5 + wb, hp / 3 + 5, 5 + wb, hp / 3 + 5 + hp / 3);
    }
    // ---------------------------------------------------------------
    public void playMIDI(int playType) {
    //sequencer が既設ならば停止・閉止
    URL urlM = null;
    File fileM = null;
    // The combo index selects a bundled tune when below mtitle.length; 6 and 7 are the file
    // entries, which exist only in application mode.
    bgm = cbTitle.getSelectedIndex();
    try {
	if ( appletMode == 1){
		 urlM = new URL( getDocumentBase(), "mid/" + mtitle[bgm] + ".mid");	//URL 表記
		 labFname.setText( mtitle[bgm] + ".mid"  );
	}
	else if( bgm < mtitle.length){
		fileM = new File( "../../mid/" + mtitle[bgm] + ".mid");		//file 表記
		labFname.setText( mtitle[bgm] + ".mid"  );
	}
	else{
            // Index 7 is reached when the code below selects the placeholder after a file is
            // chosen; the item event that selection fires ends here without replaying.
            if(playType==1 && bgm==7) return;
		//	MIDIﾌｧｲﾙ入力
            if(playType==1){
                //		FileChooser でファイルを選ぶ
        	// step1--------> read  in
            	fileM = fileIN();
        	if( fileM == null) return;
		fileMIDI = fileM;
		labFname.setText( fName  );
		// Moves the combo to the placeholder so that choosing the file-input entry again later
		// counts as a change and opens the chooser.
		cbTitle.setSelectedIndex(7);
	    }
            else if(playType==0){
        //        step2--------> midi play
        //        前入力したファイルを使う
                fileM = fileMIDI;
	    }
	}
    } catch( IOException e) {
        e.printStackTrace();
    }

    //--------------------------------//
    if( sequencer != null) {
    // ================================method 2
        if(playType==2){
                // Used by setPause to resume: it continues the existing sequencer from where it
                // stopped instead of reloading the tune.
                sequencer.start();
                return;
        }
    // ================================method 1
        sequencer.stop();
        sequencer.close();
        sequencer = null;
    }
    //--------------------------------//
    MidiDevice dev2=null;
    Receiver receiver=null;
    try{
    //	MIDI 機器の取得
        MidiDevice.Info[] device_info_array =	MidiSystem.getMidiDeviceInfo();
        for(int i = 0; i < device_info_array.length; i++){
            // Looks for a MIDI device by this exact name and takes its receiver; if none matches,
            // receiver stays null.
            if(device_info_array[i].getName().equals("HOGE DEVICE")){
                dev2 = MidiSystem.getMidiDevice(device_info_array[i]);
                dev2.open();
                receiver = dev2.getReceiver();
                break;
            }
        }
    }catch(Exception e){
        e.printStackTrace();
    }

	//---------------------------------------------------------------
        try {
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
	    //--------------------------------- 
	    Sequence sequen;
	    if ( appletMode == 1)	sequen = MidiSystem.getSequence(urlM);
	    else {
		sequen = MidiSystem.getSequence(fileM);
	    }
	    //--------------------------------- 
            sequencer.setSequence(sequen);
	    //--------------------------------- 
            seqLenTick = sequen.getTickLength();	//midi tick 
            // Stores the length in microseconds; run and both paint routines divide by it, and the
            // label shows it in whole seconds.
            seqLen = sequen.getMicrosecondLength();	//microsecond
            System.out.println("sequence length(sec)="+seqLen/1000000 );
            labLen.setText(""+seqLen/1000000);
        } catch (Exception e) {
            e.printStackTrace();
            // On a failed load, no sequencer is kept, so later buttons and paints see sequencer ==
            // null.
            if( sequencer != null ) sequencer.close();
            sequencer = null;
            return;
        }
        try {
            // Connects the sequencer's output to the receiver found above, or to null when no
            // device matched.
            sequencer.getTransmitter().setReceiver(receiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        int lc = Integer.parseInt((String)( cbN.getSelectedItem() ));
        System.out.println( "loop count: n="+lc );
        // Passes the selected count to the sequencer, while run also counts passes against the
        // same combo value.
        sequencer.setLoopCount( lc );
        // Applies the current slider tempo to the new sequencer, since setTempo had nothing to
        // apply it to before.
        setTempo();
        setVol();
        sequencer.start();
	// Starting this thread makes any older monitor exit, because each one checks th against
	// itself.
	th = new Thread(pf);	// 監視スレッドは最新の 1 本だけ
	th.start();
    }   // public void playMIDI() 
    // ---------------------------------------------------------------
    @Override
    public void run() {
	// Reads the repeat count once per play; a later combo change affects only the next play.
	int lc = Integer.parseInt((String)cbN.getSelectedItem() );
	int ln = 1;
	tempoS = slTempo.getValue();
	while(true){
	      try{ th.sleep(10); }catch(InterruptedException e){};
	      // Exits when playback was stopped or a newer play started a newer monitor.
	      if( sequencer == null || th != Thread.currentThread() ) return;
	      seqPos = sequencer.getMicrosecondPosition();
	      nPlay = ln;
	      // Repainting here drives both the position bar and the tempo-curve update about every 10
	      // ms.
	      repaint();
	      //-------------------------------------------------------
	      if( Math.abs(seqLen-seqPos)/1000 >= 300 ) continue;	// wait until 0.3sec
	    System.out.println("sequence reached to end: nPlay="+nPlay );
	      //-------------------------------------------------------
	      if( ln==lc ){	//final
              // Calls stop up to ten times while the sequencer still reports running.
              for( int i=0; i<10; i++){
                if ( sequencer != null ){
			if( sequencer.isRunning() ) sequencer.stop();
		}
              }
              if( sequencer != null ) sequencer.close();
              sequencer = null;
	      // Puts the tempo slider back to the curve centre when variation is on, so the next start
	      // begins at that value.
	      if( cbTempo.getSelectedIndex() > 0)
      	      		slTempo.setValue( (tempoMax + tempoMin)/2);
              seqPos =  0;
	      repaint();
		return;
	      }
	      // Counts the pass, stops, waits 300 ms and restarts from the beginning. The check after
	      // the sleep returns if STOP or a new play ran meanwhile.
	      ln++;
		if( sequencer != null ){
			if( sequencer.isRunning() ) sequencer.stop();}
		try { th.sleep(300); } catch ( InterruptedException e){};
		if( sequencer == null || th != Thread.currentThread() ) return;
		sequencer.setMicrosecondPosition(0);
		sequencer.start();
	}	//while
    }	//run
    // ---------------------------------------------------------------
    public void setPause( int p){
	if( p==0){
		pause = 0;
                btnPause.setForeground(Color.BLACK);
	}
	else{
		if( pause==0 ){
			if( sequencer != null ) sequencer.stop();
			btnPause.setForeground(Color.RED);
		}
		else {
			playMIDI(2);
                	btnPause.setForeground(Color.BLACK);
		}
		pause = 1-pause;
	}
    }	//setPause
    // ---------------------------------------------------------------
    public void setTempo(){
        labTempo.setText( "tempo : " + slTempo.getValue() );
        if ( sequencer == null ) return;
        // Slider percent to factor: 100 gives 1.0, 250 gives 2.5, and 0 gives 0.
        float p = (float)slTempo.getValue() /100;
        sequencer.setTempoFactor(p);
    }
    // ---------------------------------------------------------------
    /* tempo_maxの設定.
    */
    public void setTempoMax() {
        // Only stores the bound and updates the label; the curve and tempo use the new value on
        // the next repaint.
        tempoMax = slw2.getValue();
        labw2.setText( "tempo max.: 　" + tempoMax);
    }
    // ---------------------------------------------------------------
    /* tempo_minの設定.
    */
    public void setTempoMin() {
        tempoMin = slw3.getValue();
        labw3.setText( "tempo min.: 　" + tempoMin);
    }
    // ---------------------------------------------------------------
    public void setTickPos(int wi, int px){
        if ( sequencer == null ) return;
        // Scales the click offset to ticks: px / wi of seqLenTick, for example 50 of 100 gives
        // half the tick length. The multiplication is done in long.
        sequencer.setTickPosition( seqLenTick * px / wi);
    }
    // ---------------------------------------------------------------
    public void setVol(){
        labVol.setText( "volume : " + slVol.getValue() );
    }
    // ---------------------------------------------------------------
    public void setToolTip(){
        btnPlay.setToolTipText("再生開始");
        btnPause.setToolTipText("一時停止、再度押すと再開");
        btnStop.setToolTipText("停止＆頭出し");
        labTempo.setToolTipText("通常の速さを100 とした再生テンポ");
        labPos.setToolTipText("演奏の進行状況表示　＆　クリック位置から再生再開");
    }

}       // class MidiPlayer
