/*
 * Tests the SunShineAngle program by driving it through a real Swing frame. `start` and `show` put
 * the applet in a 700 × 720 frame, and `idle` waits until its worker thread and the event queue
 * are quiet. `press` and `pressLater` deliver synthetic mouse presses, `answer` closes the modal
 * option dialogs these presses open, and `chart` and `pixels` paint the chart panel into an image
 * so colours can be checked. Each numbered test starts one screen (param0) and checks the
 * program's public fields. The last four tests construct an applet that is never shown and call
 * its calculation and formatting methods directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs from applet/sunShineAngle, as the program is started; needs a display (Xvfb). */
class SunShineAngleTest {
	/**
	 * The applet under test, set by show; idle, station, screenOf and most assertions read it.
	 */
	SunShineAngle app;
	/**
	 * The real System.out, saved when the test instance is built so that close can restore it
	 * after captureConsole has redirected output.
	 */
	PrintStream out = System.out;
	ByteArrayOutputStream console = new ByteArrayOutputStream();

	/**
	 * Runs after each test, and job 1 also calls it between screens, so every start begins with no
	 * frame or dialog left open.
	 */
	@AfterEach
	void close() {
		System.setOut(out);
		for (Window w : Window.getWindows()) w.dispose();
	}

	/** As main does: appletMode 0, param0 from the command line, the applet in a 700 × 720 frame. */
	void start(int screen) throws Exception {
		// These are static, so the values set here stay for later tests that do not set them
		// again.
		SunShineAngle.appletMode = 0;
		SunShineAngle.param0 = screen;
		// Uses the constructor taking a String, while the host-started test in job 2 uses the
		// no-argument one and calls init itself.
		show(new SunShineAngle("Win"));
	}

	void show(SunShineAngle a) throws Exception {
		app = a;
		JFrame frame = new JFrame();
		frame.getContentPane().add(app);
		frame.setSize(700, 720);
		frame.setVisible(true);
		// Polls for up to 500 × 10 ms = 5 s until pgw is no longer 0; on timeout it goes on,
		// leaving idle and the assertions to fail.
		for (int i = 0; i < 500 && app.pgw == 0; i++) Thread.sleep(10);
		idle();
	}

	/** Waits until the worker thread of the latest run has ended and the event queue is empty. */
	void idle() throws Exception {
		Thread th;
		// The event flush can start a new worker and replace app.th, so the loop repeats until th
		// is unchanged. With no worker (th null throughout), one pass is enough.
		do {
			th = app.th;
			if (th != null) th.join(20000);
			edt(() -> {});
		} while (th != app.th);
		assertEquals(0, app.runFlag);
	}

	void edt(Runnable r) throws Exception {
		// Blocks the test thread until r has run on the event dispatch thread. This must not be
		// called from that thread itself.
		SwingUtilities.invokeAndWait(r);
	}

	void press(Component c, int x, int y, int button) throws Exception {
		// dispatchEvent hands the event straight to the component, so x and y are in the
		// component's own coordinates.
		edt(() -> c.dispatchEvent(mouse(c, MouseEvent.MOUSE_PRESSED, x, y, button)));
	}

	/** For a press that opens a modal dialog, which answer() then closes. */
	void pressLater(Component c, int x, int y, int button) {
		// invokeLater, because the modal dialog keeps the handler from returning until answer
		// closes it; invokeAndWait would block this thread forever.
		SwingUtilities.invokeLater(() -> c.dispatchEvent(mouse(c, MouseEvent.MOUSE_PRESSED, x, y, button)));
	}

	static MouseEvent mouse(Component c, int id, int x, int y, int button) {
		// Only BUTTON3 gets its own mask; any other button, including the 0 used for MOUSE_MOVED
		// in job 12, reports button 1 down.
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
		return new MouseEvent(c, id, 0, mask, x, y, 1, false, button);
	}

	/** Answers the next message or input dialog; returns its message. */
	String answer(String input) throws Exception {
		// Polls for up to 5 s for a showing JDialog whose content pane starts with a JOptionPane.
		for (int i = 0; i < 500; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					edt(() -> {
						// With input, the first text field found is filled (an input dialog). With
						// null, only a button is clicked (a message dialog). In both cases it is
						// the first JButton found depth-first.
						if (input != null) find(p, JTextField.class).setText(input);
						find(p, JButton.class).doClick();
					});
					// The message is read after the click has closed the dialog; String.valueOf
					// turns a null message into "null".
					return String.valueOf(p.getMessage());
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Searches depth-first in pre-order, so a matching child wins before its own subtree is
	 * searched; returns null when nothing matches.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) return type.cast(k);
			T inner = k instanceof Container ? find((Container) k, type) : null;
			if (inner != null) return inner;
		}
		return null;
	}

	void captureConsole() {
		// Autoflush makes each println reach the buffer at once; output printed before this call
		// is not captured.
		System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
	}

	List<String> consoleLines() {
		return console.toString(StandardCharsets.UTF_8).lines().toList();
	}

	/**
	 * Linear search over the first NP names; fails with the missing name as the message.
	 */
	int station(String name) {
		for (int k = 0; k < app.NP; k++) if (name.equals(app.nam[k])) return k;
		throw new AssertionError(name);
	}

	int[] screenOf(int station) {
		// Lon and Lat are in degrees, and convAtoS1 takes radians. The result is used as click or
		// move coordinates on the map panel pS.
		return app.convAtoS1(app.Lon[station] * Math.PI / 180, app.Lat[station] * Math.PI / 180);
	}

	/**
	 * Month first, then idle, then day, because the day list is rebuilt for the month (28 items
	 * for February in job 5). Items are strings, hence "" + month.
	 */
	void chooseDay(int month, int day) throws Exception {
		edt(() -> app.cbM.setSelectedItem("" + month));
		idle();
		edt(() -> app.cbD.setSelectedItem("" + day));
		idle();
	}

	// Job 1
	@Test
	void applicationOpensEachScreenOnStation586() throws Exception {
		// Expected cbMode item counts and pN1 component counts, indexed by param0 0–4.
		int[] modes = {8, 8, 3, 3, 1};
		int[] rows = {11, 15, 11, 12, 12};
		for (int n = 0; n <= 4; n++) {
			start(n);
			// Index 585 is the entry numbered 586 in the list.
			assertEquals(585, app.cbPos.getSelectedIndex());
			assertEquals("586:  広島県広島", app.cbPos.getSelectedItem());
			assertEquals("34°23.9'", app.labLatv.getText());
			assertEquals(modes[n], app.cbMode.getItemCount());
			assertEquals(rows[n], app.pN1.getComponentCount());
			assertFalse(app.labTsv.getText().isEmpty());
			close();
		}
	}

	// Job 2
	@Test
	void appletReadsItsFilesThroughTheHostsUrls() throws Exception {
		// Plays the browser's part: no-argument constructor, code base the working directory,
		// document base two levels up, and param0 "3" from the stub.
		SunShineAngle.appletMode = 1;
		SunShineAngle a = new SunShineAngle();
		URL code = new File("").getCanonicalFile().toURI().toURL();
		URL page = new File("../..").getCanonicalFile().toURI().toURL();
		a.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return page; }
			public URL getCodeBase() { return code; }
			public String getParameter(String name) { return name.equals("param0") ? "3" : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int w, int h) {}
		});
		a.init();
		show(a);
		assertEquals(3, SunShineAngle.param0);
		assertEquals(801, app.cbPos.getItemCount());
		assertEquals(585, app.cbPos.getSelectedIndex());
		// Row 59 is 3/1, as getMandD(59) gives, and matches the 2.66 printed for 3/1 in job 10.
		assertEquals(2.66, app.peakP[59][2]);
		assertEquals(450, app.pgw);
	}

	// Job 3
	@Test
	void stationListFiltersAndMapClickPickNearestShownStation() throws Exception {
		start(0);
		assertEquals(801, app.cbPos.getItemCount());
		// Counts the stations with posNo / 1000 equal to 47 and those with nonzero ken, to match
		// the 150 and 47 named on the filter button.
		int jma = 0, capitals = 0;
		for (int k = 0; k < app.NP; k++) {
			if (app.posNo[k] / 1000 == 47) jma++;
			if (app.ken[k] != 0) capitals++;
		}
		assertEquals(150, jma);
		assertEquals(47, capitals);
		assertEquals(1, app.ken[585]);

		int etajima = station("広島県江田島");   // not an observatory
		int[] p = screenOf(etajima);
		// With all 801 shown, the nearest station to its own point is itself.
		press(app.pS, p[0], p[1], MouseEvent.BUTTON1);
		idle();
		assertEquals(etajima, app.cbPos.getSelectedIndex());

		// Each click moves the filter on: all → 150 → 47 → free point → all, as the button texts
		// asserted after each click show.
		edt(() -> app.btnN.doClick());
		assertEquals("気象官署150地点", app.btnN.getText());
		press(app.pS, p[0], p[1], MouseEvent.BUTTON1);
		idle();
		// The same point, with only the 150 shown, now selects 呉 as the nearest.
		assertEquals(station("広島県呉"), app.cbPos.getSelectedIndex());

		edt(() -> app.btnN.doClick());
		assertEquals("都道府県庁47地点", app.btnN.getText());
		p = screenOf(station("福岡県宗像"));
		press(app.pS, p[0], p[1], MouseEvent.BUTTON1);
		idle();
		assertEquals(station("福岡県福岡"), app.cbPos.getSelectedIndex());

		edt(() -> app.btnN.doClick());
		assertEquals("任意点", app.btnN.getText());
		assertFalse(app.cbPos.isEnabled());
		edt(() -> app.btnN.doClick());
		assertEquals("全国801地点", app.btnN.getText());
		assertTrue(app.cbPos.isEnabled());
	}

	// Job 4
	@Test
	void freePointTakesMapClicksAndDegreesMinutes() throws Exception {
		start(0);
		// Three clicks from the all-stations filter reach free-point mode, where k47 is 3.
		for (int i = 0; i < 3; i++) edt(() -> app.btnN.doClick());
		assertEquals(3, app.k47);
		int[] p = screenOf(0);              // 北海道札幌
		press(app.pS, p[0], p[1], MouseEvent.BUTTON1);
		idle();
		assertEquals(43.06, app.lat, 0.1);
		assertEquals(141.33, app.lon, 0.1);
		// In free-point mode a map click sets lat and lon but leaves the list selection where it
		// was.
		assertEquals(585, app.cbPos.getSelectedIndex());

		// A right press on the latitude label opens an input dialog; "35, 30" is read as 35° 30'.
		pressLater(app.labLatv, 5, 5, MouseEvent.BUTTON3);
		assertEquals("北緯： （度, 分）", answer("35, 30"));
		idle();
		assertEquals("35°30.0'", app.labLatv.getText());

		pressLater(app.labLonv, 5, 5, MouseEvent.BUTTON3);
		// The first answer fills the input dialog; the next closes the "illegal data" message.
		// Input with no comma, and input with a word instead of degrees, are both rejected, and
		// lon keeps the value from the map click.
		answer("13530");
		assertEquals("illegal data", answer(null));
		pressLater(app.labLonv, 5, 5, MouseEvent.BUTTON3);
		answer("east, 30");
		assertEquals("illegal data", answer(null));
		assertEquals(141.33, app.lon, 0.1);
	}

	// Job 5
	@Test
	void dayListFollowsTheMonth() throws Exception {
		start(0);
		chooseDay(1, 31);
		chooseDay(2, 28);
		assertEquals(28, app.cbD.getItemCount());
		// "31" is not in the 28-item list, and setSelectedItem on a non-editable JComboBox then
		// leaves the selection at "28".
		edt(() -> app.cbD.setSelectedItem("31"));
		assertEquals("28", app.cbD.getSelectedItem());
		chooseDay(1, 31);
		// Going from 1/31 to April pulls the day down to 30, the last item of the 30-item list.
		edt(() -> app.cbM.setSelectedItem("4"));
		idle();
		assertEquals(30, app.cbD.getItemCount());
		assertEquals("30", app.cbD.getSelectedItem());
		assertEquals(4, app.ixM);
		assertEquals(30, app.ixD);
	}

	// Job 6
	@Test
	void sunPathOfTheChosenDayAndItsDisplayModes() throws Exception {
		start(0);
		chooseDay(3, 21);
		assertEquals(161, app.nt);
		assertEquals(" 6 : 18", app.labTsv.getText());
		assertEquals("18 : 17", app.labTev.getText());
		assertEquals("12 : 18", app.labTmv.getText());
		double top = 0;
		for (double[] a : app.aa3) top = Math.max(top, a[0]);
		// The highest altitude sampled is compared with 90 − 34.398 (that is, 34°23.9') − 0.22,
		// within 0.1.
		assertEquals(90 - 34.398 - 0.22, top, 0.1);

		// In step mode nt drops to 1 and stays there for 300 ms until a press on pC advances it.
		// The busy-waits here have no timeout.
		edt(() -> app.cbMode.setSelectedIndex(3));          // step（6分毎）
		while (app.nt != 1) Thread.sleep(10);
		Thread.sleep(300);
		assertEquals(1, app.nt);
		press(app.pC, 50, 50, MouseEvent.BUTTON1);
		while (app.nt < 2) Thread.sleep(10);
		edt(() -> app.cbMode.setSelectedIndex(0));
		idle();
		assertEquals(161, app.nt);

		// Waits until slow playback has left the full run (nt 161) and advanced to at least 2. It
		// then pauses and checks that nt stays fixed over 400 ms.
		edt(() -> app.cbMode.setSelectedIndex(2));          // 連続（低速）
		while (app.nt == 161 || app.nt < 2) Thread.sleep(10);
		edt(() -> app.btnCal.doClick());
		assertEquals("(停止中)　計算再開", app.btnCal.getText());
		Thread.sleep(300);
		int paused = app.nt;
		Thread.sleep(400);
		assertEquals(paused, app.nt);
		edt(() -> app.btnCal.doClick());
		assertEquals("一時停止", app.btnCal.getText());
		edt(() -> app.cbMode.setSelectedIndex(0));
		idle();
		assertEquals(161, app.nt);
		assertEquals("再計算", app.btnCal.getText());
	}

	// Job 7
	@Test
	void declinationAndEquationOfTimeOverTheYear() throws Exception {
		start(0);
		edt(() -> app.cbMode.setSelectedIndex(7));
		assertFalse(app.cbPos.isEnabled());
		BufferedImage img = chart();
		// Red is read as declination and blue as the equation of time, each near a known value on
		// a given day of the year.
		assertTrue(curveAt(img, 171, 23.44, Color.RED));        // 6/21
		assertTrue(curveAt(img, 355, -23.43, Color.RED));       // 12/22
		assertTrue(curveAt(img, 306, 16.4, Color.BLUE));        // 11/3, minutes
		assertTrue(curveAt(img, 41, -14.2, Color.BLUE));        // 2/11
	}

	boolean curveAt(BufferedImage img, int day, double value, Color c) {
		// Day 0..364 maps to x from dx to w2 − dx, using integer division. Values of ±25 map
		// around h2 / 2: for example 25 gives y = dy and 0 gives h2 / 2. A match within y ± 2
		// counts.
		int x = app.dx + (app.w2 - 2 * app.dx) * day / 364;
		int y = app.h2 / 2 - (int) ((app.h2 / 2 - app.dy) * value / 25 + 0.5);
		for (int k = y - 2; k <= y + 2; k++) if (img.getRGB(x, k) == c.getRGB()) return true;
		return false;
	}

	// Job 8
	@Test
	void roofShadowAndTheDaysInsolation() throws Exception {
		start(1);
		chooseDay(6, 22);
		edt(() -> app.ckb1.doClick());
		idle();
		SunShineAngle.MyDialogG d = app.dialog;
		// Painting the dialog directly makes sure its labels are filled before they are read.
		edt(() -> d.paint(d.getGraphics()));
		assertTrue(d.isShowing());
		// The object stands east of the roof, so its shadow reaches the roof in the morning only.
		int first = -1, last = -1;
		// first and last are the first and last samples with sha 1; both stay −1 if none is
		// shaded, which fails the check.
		for (int k = 0; k < app.NT; k++) if (app.sha[k] == 1) { if (first < 0) first = k; last = k; }
		assertTrue(first > 20 && last < 60, first + ".." + last);
		// Facing 25° west of south, the panel turns away from the sun shortly before sunset.
		assertEquals(app.ttend[3] - 0.15, app.tendS, 0.15);
		assertEquals(app.convT(app.tendS, 1), d.labv[1].getText());
		assertEquals(app.convT(app.tstaS, 1), d.labv[0].getText());
		assertEquals(app.df2.format(app.ss[app.NT - 1] * 10), d.labv[2].getText());

		// Only two values where three are expected: the computation reports "illegal data", and
		// afterwards btnN must be enabled again.
		edt(() -> app.tfSabh.setText("7, 4"));
		SwingUtilities.invokeLater(() -> app.btnCal.doClick());
		assertEquals("illegal data", answer(null));
		idle();
		assertTrue(app.btnN.isEnabled());

		// A press just above the bottom centre of the chart hits the preset box. This fills the
		// field, sets pp2 and reruns the full computation.
		press(app.pC, app.w2 / 2 + 3, app.h2 - 3, MouseEvent.BUTTON1);     // preset box
		idle();
		assertEquals("10, 4, 6", app.tfSabh.getText());
		assertArrayEquals(new double[] {10, 10, 12}, app.pp2);
		assertEquals(161, app.nt);

		// Dragging by (+20, +10) moves orgx by −20 and orgy by +10. The right press then resets
		// them, which is checked only as orgx + orgy being 0.
		press(app.pC, 500, 100, MouseEvent.BUTTON1);
		edt(() -> app.pC.dispatchEvent(mouse(app.pC, MouseEvent.MOUSE_DRAGGED, 520, 110, MouseEvent.BUTTON1)));
		assertEquals(-20, app.orgx);
		assertEquals(10, app.orgy);
		press(app.pC, 500, 100, MouseEvent.BUTTON3);
		assertEquals(0, app.orgx + app.orgy);
	}

	// Job 9
	@Test
	void sunriseNoonAndSunsetOverTheYear() throws Exception {
		// Captured before start, because screen 2 prints its 365 "j=" lines while starting.
		captureConsole();
		start(2);
		List<String> days = consoleLines().stream().filter(l -> l.startsWith("j=")).toList();
		assertEquals(365, days.size());
		assertTrue(days.get(59).startsWith("j=59 3/1: "), days.get(59));
		assertTrue(days.get(364).startsWith("j=364 12/31: "), days.get(364));
		assertTrue(app.jS0 > 155 && app.jS0 < 168, "earliest sunrise " + app.jS0);
		assertTrue(app.jE1 > 172 && app.jE1 < 186, "latest sunset " + app.jE1);
		assertTrue(app.jS1 > 2 && app.jS1 < 14, "latest sunrise " + app.jS1);
		assertTrue(app.jE0 > 330 && app.jE0 < 344, "earliest sunset " + app.jE0);
		chooseDay(3, 21);
		// Day 79 is 3/21 (59 is 3/1, plus 20). 6.3067 h is about 6:18:24.
		assertEquals(6.3067, app.timeS[79], 0.002);
		assertEquals(app.convT2(app.timeS[79]), app.labTsv.getText());

		// Mode 2 draws no green and some blue; switching back to mode 0 brings green back.
		edt(() -> app.cbMode.setSelectedIndex(2));          // 日の入時刻
		assertEquals(0, pixels(Color.GREEN));
		assertTrue(pixels(Color.BLUE) > 0);
		edt(() -> app.cbMode.setSelectedIndex(0));
		assertTrue(pixels(Color.GREEN) > 0);
	}

	/** The chart panel pC as the program paints it. */
	BufferedImage chart() throws Exception {
		BufferedImage img = new BufferedImage(app.pC.getWidth(), app.pC.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> app.pC.paint(img.getGraphics()));
		return img;
	}

	int pixels(Color c) throws Exception {
		BufferedImage img = chart();
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++) if (img.getRGB(x, y) == c.getRGB()) n++;
		return n;
	}

	// Job 10
	@Test
	void measuredPeakPowerAndItsMonthlyAverages() throws Exception {
		start(3);
		double[] sum = new double[12];
		int[] n = new int[12];
		// Read relative to the working directory: characters 0–3 hold the value and 10–11 the
		// month. A month with no lines gives 0 / 0 = NaN and fails.
		for (String l : Files.readAllLines(new File("data/peakP0.dat").toPath())) {
			int m = Integer.parseInt(l.substring(10, 12)) - 1;
			sum[m] += Double.parseDouble(l.substring(0, 4));
			n[m]++;
		}
		for (int m = 0; m < 12; m++) assertEquals(sum[m] / n[m], app.peakPa[m], 1e-9, "month " + (m + 1));
		for (int j = 0; j < 365; j++) assertTrue(app.peakP[j][1] > app.peakP[j][2], "day " + j);

		captureConsole();
		// A press near the lower-right corner prints a table: 2 header lines, then one row per day
		// with the theoretical and measured columns.
		press(app.pC, app.w2 - app.dx / 2, app.h2 - app.dy / 4, MouseEvent.BUTTON1);
		List<String> table = consoleLines();
		assertEquals(2 + 365, table.size());
		assertTrue(table.get(1).endsWith("理論　実際"));
		assertTrue(table.get(2).startsWith(" 1/ 1"));
		assertTrue(table.get(2 + 58).startsWith(" 2/28") && table.get(2 + 58).endsWith("  4.33"));
		assertTrue(table.get(2 + 59).startsWith(" 3/ 1") && table.get(2 + 59).endsWith("  2.66"));
	}

	// Job 11
	@Test
	void tiltSearchFindsTheBestYearlyTilt() throws Exception {
		start(4);
		captureConsole();
		edt(() -> {
			// "*" asks for a tilt search; the field keeps its text and optS becomes 1.
			app.tfSang.setText("*, 25");
			app.btnCal.doClick();
		});
		idle();
		assertEquals("*, 25", app.tfSang.getText());
		assertEquals(1, app.optS);
		assertTrue(app.Amax > 10 && app.Amax < 45, "" + app.Amax);
		assertTrue(consoleLines().contains("Amax=" + app.df1.format(app.Amax)));
		// Searching ±0.1 around Amax in 0.1 steps returns Amax itself, and a 5° grid over 10–45
		// lands within 5° of it.
		assertEquals(app.Amax, app.calcOpt1(app.Amax - 0.1, app.Amax + 0.1, 0.1), 1e-6);
		assertEquals(app.Amax, app.calcOpt1(10, 45, 5), 5);
	}

	// Job 12
	@Test
	void mapShrinksAndShowsThePointersPosition() throws Exception {
		start(0);
		int w = app.pS.getWidth();
		// A press at (3, 3) shrinks the map to dw = width / 4; a second press sets dw back to 0.
		press(app.pS, 3, 3, MouseEvent.BUTTON1);
		assertEquals(w / 4, app.dw);
		edt(() -> {});                                       // the repaint of the shrunk map
		int[] p = screenOf(0);                               // 北海道札幌 on the shrunk map
		edt(() -> app.pS.dispatchEvent(mouse(app.pS, MouseEvent.MOUSE_MOVED, p[0], p[1], 0)));
		// convS1toA reverses convAtoS1. After the round trip on the small map the minutes of
		// 141.33° (19.8') are allowed to be 6' off.
		double[] a = app.convS1toA(p);
		assertEquals("141", app.convAng(a[0])[0]);
		assertEquals(19.7, Double.parseDouble(app.convAng(a[0])[1]), 6);
		assertEquals("43", app.convAng(a[1])[0]);
		press(app.pS, 3, 3, MouseEvent.BUTTON1);
		assertEquals(0, app.dw);
	}

	// Rules the jobs rest on, on an applet that no host has started
	@Test
	void dayNumbersAndTimeFormats() {
		SunShineAngle a = new SunShineAngle();
		// Each day index 0..364 round-trips through "m/d" to getJd(m, d) = j + 0.5, over a 365-day
		// year.
		for (int j = 0; j < 365; j++) {
			String[] md = a.getMandD(j).split("/");
			assertEquals(j + 0.5, a.getJd(Integer.parseInt(md[0]), Integer.parseInt(md[1])));
		}
		assertEquals("3/1", a.getMandD(59));
		assertEquals("12/31", a.getMandD(364));
		// Format 1 spaces the colon, and format 0 rounds to whole minutes: 5.999 h is 5:59.94,
		// giving " 6:00". 0.2525 h is 909 s, giving 15:09. Rounding carries into the hours and
		// degrees, and a tiny negative angle shows as "0" with no minus sign.
		assertEquals("12 : 30", a.convT(12.5, 1));
		assertEquals(" 6:00", a.convT(5.999, 0));
		assertEquals(" 6:15:09", a.convT2(6.2525));
		assertEquals(" 7:00:00", a.convT2(6.99999));
		assertArrayEquals(new String[] {"-11", "0", "0"}, a.convAng(-Math.toRadians(10.99999)));
		assertArrayEquals(new String[] {"0", "0", "0"}, a.convAng(-Math.toRadians(1e-6)));
	}

	@Test
	void shadowFieldsParseAndTheObjectIsCutAtTheRoof() {
		SunShineAngle a = new SunShineAngle();
		// Leading spaces are accepted and values beyond the n asked for are ignored. Too few
		// values or a word instead of a number throw.
		assertArrayEquals(new double[] {10, 10, 0}, a.getShadowData2(" 10, 10, 0", 3));
		assertArrayEquals(new double[] {28.8, 25}, a.getShadowData2("28.8, 25, 7", 2));
		assertThrows(StringIndexOutOfBoundsException.class, () -> a.getShadowData2("7, 4", 3));
		assertThrows(NumberFormatException.class, () -> a.getShadowData2("7, four, 6", 3));

		a.tfSP1.setText("3, -1, 5");                        // below the roof, which is at z 6.55 there
		a.tfSP2.setText("3, -1, 9");
		// The result is 0, p2 is kept, and p1's z is lifted to exactly 6 + tan 28.8°.
		assertEquals(0, a.getShadowData());
		assertArrayEquals(new double[] {3, -1, 9}, a.p2);
		assertEquals(6 + Math.tan(Math.toRadians(28.8)), a.p1[2], 1e-9);

		// Static and never reset, so later tests in the same run see param0 4.
		SunShineAngle.param0 = 4;
		a.tfSang.setText("*, 25");
		a.getShadowData();
		assertEquals(1, a.optS);
		assertEquals("0, 25", a.tfSang.getText());
	}

	@Test
	void shadowCrossingTheRoofEdgeIsMarked() {
		SunShineAngle a = new SunShineAngle();
		// Takes segments (0,0)–(2,0) and (x3,y3)–(x4,y4). A crossing inside both gives 1. Touching
		// at an end, parallel lines, or a crossing past x = 2 give 0.
		assertEquals(1, a.calcSha1(0, 0, 2, 0, 1, -1, 1, 1));
		assertEquals(0, a.calcSha1(0, 0, 2, 0, 1, -2, 1, 0));   // touched by the other's end
		assertEquals(0, a.calcSha1(0, 0, 2, 0, 0, 1, 2, 1));    // parallel
		assertEquals(0, a.calcSha1(0, 0, 2, 0, 3, -1, 3, 1));   // the lines cross beyond its end
		// Only sample 5 is set up. sha[5] is cleared before the second run so its result is seen
		// on its own.
		a.sabh = new double[] {7, 4, 6};
		a.nt = 5;
		a.sp1[5] = new double[] {1, -1};
		a.sp2[5] = new double[] {9, -2};                       // over the edge x = 7
		a.calcSha();
		assertEquals(1, a.sha[5]);
		a.sp1[5] = new double[] {8, -1};
		a.sha[5] = 0;
		a.calcSha();
		assertEquals(0, a.sha[5]);                              // beside the roof
	}

	@Test
	void sunStandsSouthAtNoonAndAFlatPanelCollectsFromSunriseToSunset() {
		SunShineAngle a = new SunShineAngle();
		a.lat = 35;
		a.lon = 135;
		// On 6/22 at 35° N, declination is about 23.4, and tmid + ee comes out as exactly 12.
		double[][] day = a.calc(a.getJd(6, 22));
		assertEquals(23.4, a.delta, 0.1);
		assertEquals(12, a.tmid + a.ee, 1e-9);
		// At tmid the sun is due south (azimuth 180) at altitude 90 − latitude + declination.
		a.calc(0, a.tmid);
		assertEquals(180, a.angA, 1e-6);
		assertEquals(90 - 35 + a.delta, a.angH, 1e-6);
		// calcSun reads the day's sunrise and sunset from index 3. With aan = 1 (a flat panel) its
		// collection window and total equal the sun's.
		a.ttsta[3] = a.tsta;
		a.ttend[3] = a.tend;
		a.aan = 1;
		a.calcSun(day);
		assertEquals(a.tsta, a.tstaS, 1e-9);
		assertEquals(a.tend, a.tendS, 1e-9);
		assertEquals(a.sunSr, a.sunS, 1e-9);

		// A panel tilted 28.8° toward 25° west of south at 広島 turns to the sun after sunrise:
		// the start is where its incidence component crosses zero, not the sample before it.
		a.lat = 34 + 239 / 600.;
		a.lon = 132 + 278 / 600.;
		a.sang[0] = 28.8;
		a.sang[1] = 25;
		a.aam = Math.sin(a.sang[0] * Math.PI / 180);
		a.aan = Math.cos(a.sang[0] * Math.PI / 180);
		day = a.calc(a.getJd(6, 22));
		a.ttsta[3] = a.tsta;
		a.ttend[3] = a.tend;
		a.calcSun(day);
		a.calc(0, a.tstaS);
		double h = a.angH * Math.PI / 180, az = (180 - a.angA + a.sang[1]) * Math.PI / 180;
		// At tstaS the panel's incidence term aam·cos h·cos az + aan·sin h is zero within 1e-3.
		assertEquals(0, a.aam * Math.cos(h) * Math.cos(az) + a.aan * Math.sin(h), 1e-3);
		// A fractional part over 0.05 in (tstaS − 4) / 0.1 shows the start is not on the 0.1 h
		// sample grid.
		double steps = (a.tstaS - 4) / 0.1;
		assertTrue(steps - Math.floor(steps) > 0.05, a.convT(a.tstaS, 1));
	}
}
