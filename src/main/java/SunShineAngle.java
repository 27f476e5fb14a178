/*
 * Computes the sun's altitude and azimuth for a site on a map of Japan and a chosen date, running
 * either as an applet or in a stand-alone window, and draws a site map above a chart. Sites are
 * read once from a data file into parallel arrays, and each calculation copies the selected site
 * into the shared lat and lon unless a custom point is set. The launch value param0 selects the
 * behaviour. Values 0 and 1 animate the day's sun path on a worker thread, and 1 adds roof shadows
 * and a panel-irradiance dialog. Value 2 charts the year's sunrise and sunset times, and 3 and 4
 * chart the yearly minimum panel incidence. calcB must run for a day before calc(day, time),
 * because it sets the delta and ee that calc reads.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class SunShineAngle extends JApplet implements Runnable {
	static String version="[Ver 1.7]";

	/**
	 * main sets this to 0 before building the window. In applet mode init reads param0 from the
	 * applet parameter, and the site file, measured data and map image are fetched by URL relative
	 * to the code or document base instead of by local path.
	 */
	static int appletMode = 1;	// 0: アプリケーション，　1: アプレット
	static int param0 = 0;		// 起動パラメータ（アプレット引数またはコマンドライン引数）

	/**
	 * Runs the program in a window. The first command-line argument, if present, becomes param0,
	 * and the String constructor calls init itself because no applet container will.
	 */
	static public void main( String[] args) {
		appletMode = 0;
		if(args.length > 0) param0 = Integer.parseInt(args[0]);
		JFrame frame = new JFrame("SunShineAngle: 太陽の高度＆方位角計算 "+version);
		frame.getContentPane().add(new SunShineAngle("Win"));
		frame.setSize(700,720);
		frame.setVisible(true);
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
	}

	/**
	 * param0 clamped to 0 for values of 2 and above. The column grids use 11+4*param01 rows, so
	 * param0 1 gets 15 rows for the four extra roof and object fields and 0 or 2 get 11; 3 and
	 * above are set to 12 separately.
	 */
	int param01;
	/**
	 * Set to 1 only by getShadowData, when param0 is 4 and the tilt text starts with "*". btnCalc
	 * then starts a worker thread whose run goes to run1 (the tilt search) instead of run0.
	 */
	int optS = 0; 
	SunShineAngle pf = this;
	MyDialogG dialog;		// 日射量パネル
	JFrame jfr = new JFrame();
	Thread th = null;
	int startFlag = 0;
	/**
	 * Written by both the Swing handlers and the worker thread; volatile so run0 notices a pause
	 * (2) or a stop (0) between steps.
	 */
	volatile int runFlag = 0;		// 0: 停止, 1: 計算中, 2: 一時停止
	
	ItemListener ilis;
	ActionListener alis;
	
	JPanel pW = new JPanel();

	JPanel pN = new JPanel();
	JPanel pN1 = new JPanel();
	JPanel pN2 = new JPanel();
	
	JLabel labPos = new JLabel("地点：", JLabel.RIGHT);
	JComboBox cbPos = new JComboBox();
	JLabel labLath = new JLabel("北緯：", JLabel.RIGHT);
	JLabel labLatv = new JLabel("", JLabel.CENTER);
	JLabel labLonh = new JLabel("東経：", JLabel.RIGHT);
	JLabel labLonv = new JLabel("", JLabel.CENTER);
	JLabel labHeih = new JLabel("標高：", JLabel.RIGHT);
	JLabel labHeiv = new JLabel("", JLabel.CENTER);
	JLabel labY = new JLabel("年：", JLabel.RIGHT);
	JComboBox cbY = new JComboBox();
	JLabel labM = new JLabel("月：", JLabel.RIGHT);
	JComboBox cbM = new JComboBox();
	JLabel labD = new JLabel("日：", JLabel.RIGHT);
	JComboBox cbD = new JComboBox();
	JLabel labNum = new JLabel("地点指示：", JLabel.RIGHT);
	String[] strNum = {"全国801地点","気象官署150地点","都道府県庁47地点","任意点" };
	JButton btnN = new JButton(strNum[0]);
	
	JLabel labSang = new JLabel("屋根傾斜角、方位角(°)：", JLabel.RIGHT);
	JTextField tfSang = new JTextField("28.8, 25");
	JLabel labSabh = new JLabel("屋根幅、奥行、高さ (m)：", JLabel.RIGHT);
	JTextField tfSabh = new JTextField("7, 4, 6");
	JLabel labSP1 = new JLabel("物体 端点1  x, y, z (m)：", JLabel.RIGHT);
	JTextField tfSP1 = new JTextField("-1.1, 1, 6.0");
	JLabel labSP2 = new JLabel("物体 端点2  x, y, z (m)：", JLabel.RIGHT);
	JTextField tfSP2 = new JTextField("-1.1, -4, 8.75");
	JLabel labMode = new JLabel("表示モード：", JLabel.RIGHT);
	Object[] itemMode = {"連続（高速）","連続（中速）","連続（低速）","step（6分毎）","step（12分毎）","step（30分毎）","step（1時間毎）","赤緯、均時差"};
	Object[] itemMode2 = {"日の出/入/南中時刻","日の出時刻","日の入時刻"};
	Object[] itemMode3 = {"最小入射角＋ピーク発電","最小入射角","ピーク発電"};
	Object[] itemMode4 = {"最小入射角＋時刻"};
	JComboBox cbMode = new JComboBox(itemMode);
	JLabel labTsh = new JLabel("日の出：", JLabel.RIGHT);
	JLabel labTsv = new JLabel("", JLabel.CENTER);
	JLabel labTeh = new JLabel("日の入：", JLabel.RIGHT);
	JLabel labTev = new JLabel("", JLabel.CENTER);
	JLabel labTmh = new JLabel("南中時刻：", JLabel.RIGHT);
	JLabel labTmv = new JLabel("", JLabel.CENTER);
	JLabel labDm1 = new JLabel("", JLabel.RIGHT);
	JCheckBox ckb1 = new JCheckBox("日射・影の計算も行う",false);
	JButton btnCal = new JButton("再計算");

	JPanel pS = new JPanel();

	JPanel pC = new JPanel();
	int w2,h2,x0,y0,dx,dy;

	/**
	 * Days per month for a 365-day year. getJd, getMandD, the month axes and the yearly loops all
	 * use it, and only calc computes a February of 29 days, into md.
	 */
	int[] MD = {31,28,31,30,31,30,31,31,30,31,30,31};
	
	/**
	 * setPos reads exactly NP lines; a shorter file stops at the first missing line with a printed
	 * stack trace.
	 */
	int NP = 801;
	int[] recNo = new int[NP];			// 元データでのデータ番号
	int[] irecNo = new int[NP];			// recNoからインデックスを求める
	int[] posNo = new int[NP];			// 地点番号
	String[] nam = new String[NP];		// 地点名
	Font font = new Font("Monospaced",Font.PLAIN,12);
	BufferedReader br;
	
	int ixP;
	int ixY;
	int ixM = 1;
	int ixD;
	int md = 31;
	int mode = 0;
	String nnam = "";

	int[] today = new int[3];
	
	double[] Lat = new double[NP];		// 各地点の北緯
	double[] Lon = new double[NP];		// 各地点の東経
	double[] Hei = new double[NP];		// 各地点の標高
	double lat;
	double lon;
	double hei;
	
	/**
	 * Samples per day: 0.1 h steps from 4:00 (index 0) to 20:00 (index 160), so time = 4 + 0.1*k.
	 */
	int NT = 161;
	/**
	 * Number of samples of the selected day stored so far by run0. calcS1 writes at index nt, and
	 * the paint routines draw the first nt points.
	 */
	int nt = 0;
	/**
	 * In step modes run0 waits after each shown step until a click on the chart sets this to 1. In
	 * continuous modes run0 sets it itself after one sleep.
	 */
	volatile int goFlag = 0;
	double delta;
	double ee;
	double distES;
	
	double T;
	double Ts;
	double tt;
	double angH;
	double angA;
	double tsta;	// 日の出時刻　時：単位
	double tend;	// 日の入時刻
	double tmid;	// 南中時刻
	double[] ttsta=new double[5];	// 日の出時刻（冬至、春分、夏至、指定日、秋分）
	double[] ttend=new double[5];	// 日の入時刻（同上）
	double[] ttmid=new double[5];	// 南中時刻（同上）
	double tim = 0.;

	double[][] aa0 = new double[NT][2]; 	// 冬至 12/23 高度、方位角の軌跡
	double[][] aa1 = new double[NT][2]; 	// 春分 3/21
	double[][] aa2 = new double[NT][2]; 	// 夏至 6/22
	double[][] aa3 = new double[NT][2]; 	// 指定日
	double[][] aa4 = new double[NT][2]; 	// 秋分 9/23
	/**
	 * Analemma grid: whole hours 4 to 20 (17 rows) by the 27 dates listed in run0, each holding
	 * altitude and azimuth.
	 */
	double[][][] bb = new double[17][27][2];

	int nSha = 0;
	double[] sang = new double[2];	// 屋根角、方位角
	double[] sabh = new double[3];	// 屋根幅、奥行、高さ
	double aal;						// 屋根面の法線 x成分
	double aam;						// 屋根面の法線 y成分
	double aan;						// 屋根面の法線 z成分
	double aap;						// 屋根面の方程式の定数項
	double[] pp1 = new double[3];	// 物体の2端点
	double[] pp2 = new double[3];	// 物体の2端点
	double[] p1 = new double[3];	// 物体の2端点（屋根面より上の部分）
	double[] p2 = new double[3];	// 物体の2端点（屋根面より上の部分）
	double[][] sp1 = new double[NT][2]; 	// 影の端点
	double[][] sp2 = new double[NT][2]; 	// 影の端点
	double[][] sp10 = new double[NT][2]; 	// 影の端点(平地)
	double[][] sp20 = new double[NT][2]; 	// 影の端点(平地)
	double[][] sprf = new double[4][2]; 	// 屋根の4隅の影（地面上）
	int[] sha = new int[NT];		// 影状態　0: 影なし  1: 影あり
	int[] sprfx = new int[4];
	int[] sprfy = new int[4];
	
	int xpos=0, ypos=0;		// マウス位置
	int orgx=0, orgy=0;     // 影表示の原点移動量
	
	double tstaS;	// 日射開始時刻　時：単位
	double tendS;	// 日射終了時刻
	double sunS;
	double sunSr;
	double[] ss = new double[NT]; 	// 累積日射量
	
	double[] timeS=new double[365];		// 日の出、入り、南中時刻（時）
	double[] timeE=new double[365];
	double[] timeM=new double[365];
	/**
	 * Columns: 0 minimum incidence angle in degrees, 1 computed peak output, 2 measured value from
	 * readDataP, 3 time of the minimum in hours.
	 */
	double[][] peakP = new double[365][4];	// ピーク発電、光線法線角等
	double[] peakPa= new double[12];		// ピーク発電月平均
	int[] peakPn= new int[12];				// ピーク発電月平均の表示位置（通日）
	double timeS0,timeS1,timeE0,timeE1;	// 日の出、入り時刻の最小・最大
	int jS0,jS1,jE0,jE1;				// その日（通日）
	
	double Amax = 0.;
	String tfS0 = "";
	int[] ken = new int[NP];		// 都道府県の先頭の地点なら1
	/**
	 * Site filter cycled by changeNum. 1 shows only sites whose posNo/1000 is 47, 2 only sites
	 * with ken set, and 3 disables the list so lat and lon come from a map click or typed values.
	 */
	int k47 = 0;
	int k47n[] = {801,150,47,801};
	int k3n[] = {155,642,783,801};
	int k3n0 = k3n[0];

	double r = 6370.;			// 地球半径 (km)
	
	int mapN = 0;
	/**
	 * Degree bounds of the map box whose image corners are m1..m4. ddeg widens the longitude range
	 * that paintS accepts for the custom-point marker.
	 */
	int lon1 = 130, lon2 = 145, lat1 = 30, lat2 = 45;
	int ddeg = 5;            // 余白（度）
	int w,h;
	int rs;

	int optF=0;
	int w0,h0;
	int dw=0,dh=0;			// 地図縮小時の横，縦のずれ
	int pgw,pgh;
	Image img = null;
	Image imgJ = null;
	
	int zm = 100;
	int zmx,zmy;
	int zmLon = 133;
	int zmLat = 34;
	
	/**
	 * Box corners in pixels of the unscaled map image. convAtoS1 and convS1toA scale them by
	 * w0/pgw and h0/pgh in integer arithmetic, so each edge lands on a whole pixel.
	 */
	int m1x = 46,  m1y = 469;		// lon1, lat1  左下
	int m2x = 422, m2y = 469;		// lon2, lat1
	int m3x = 383, m3y =  28;		// lon2, lat2  右上
	int m4x =  59, m4y =  28;		// lon1, lat2
	
	double tc,fc;
	double[] qc = new double[3];
	int[] sc = new int[2];

	double alpha0 = 23.433333333333334;		// 地球の地軸の傾き
	/**
	 * Standard-time meridian in degrees. calc and calcB convert between clock time and local solar
	 * time by (lon-longitude0)/15 hours, so lon 132 gives -0.2 h.
	 */
	double longitude0 = 135;

	int nightMode = 0;
	
	int dtime;
	double a,t,dt,t1,f,vx,vy,vz,vx0,vy0,vz0,vx1,vy1,vz1,vx2,vy2,vz2;
	double[] ex = new double[3];
	double[] ey = new double[3];
	double[] ez = new double[3];

	double[] bx = new double[3];
	double[] by = new double[3];
	double[] bz = new double[3];

	Color colB1 = new Color(0xffccff);
	Color colB2 = new Color(0xccffcc);
	Color colLab;
	Color[] c = {Color.BLUE,Color.GREEN,Color.BLACK,Color.RED};
	
	DecimalFormat df1 = new DecimalFormat("0.0");
	DecimalFormat df2 = new DecimalFormat("0.00");
	DecimalFormat df3 = new DecimalFormat("0.000");

	Border border1 = BorderFactory.createLineBorder(Color.GREEN,1);
	Border border2 = BorderFactory.createLineBorder(Color.ORANGE,1);
   
	/**
	 * Used by an applet container, which calls init afterwards.
	 */
	public SunShineAngle() {
	}
	/**
	 * Used by main; calls init directly since there is no container to do it.
	 */
	public SunShineAngle(String arg) {
		init();
	}

	/**
	 * The order of steps matters. The mode combo is replaced before listeners are attached, and
	 * month and day are set to today before the item listener exists, so that change fires no
	 * recalculation. The final cbPos.setSelectedIndex does fire the listener, which starts the
	 * first calculation through btnCalc.
	 */
	public void init() {
		if(appletMode == 1) param0 = Integer.parseInt(getParameter("param0"));
		param01 = param0;
		// param0 2 offers the sunrise and sunset modes, 3 the incidence-angle and peak-output
		// modes, and higher values a single mode. For 3 and above the noon label is reused for the
		// minimum incidence angle and its time.
		if(param0>=2){
			param01 = 0;
			if(param0==2){
				cbMode = new JComboBox(itemMode2);
			}else{
				if(param0==3){
					cbMode = new JComboBox(itemMode3);
				}else{
					cbMode = new JComboBox(itemMode4);
				}
				labTmh.setText("最小入射角 & 時刻：");
			}
		}

		// 初期設定
		GregorianCalendar td = new GregorianCalendar();
		today[0] = td.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, hence the +1.
		today[1] = td.get(Calendar.MONTH)+1;
		today[2] = td.get(Calendar.DATE);
		
		Container c = this.getContentPane();
		c.setLayout(new GridLayout(2,1));
		
		pW.setLayout(new GridLayout(1,2));

		pN.setLayout(new GridLayout(1,2));
		if(param0 >= 3){
			pN1.setLayout(new GridLayout(12,1));
		}else{
			pN1.setLayout(new GridLayout(11+4*param01,1));
		}
		pN1.add(labPos);				setBGC(labPos,colB2);
		pN1.add(labLath);				setBGC(labLath,colB2);
		pN1.add(labLonh);				setBGC(labLonh,colB2);
		pN1.add(labM);					setBGC(labM,colB2);
		pN1.add(labD);					setBGC(labD,colB2);
		pN1.add(labNum);				setBGC(labNum,colB2);
		if(param0 == 1){
			pN1.add(labSang);		setBGC(labSang,colB2);
			pN1.add(labSabh);		setBGC(labSabh,colB2);
			pN1.add(labSP1);		setBGC(labSP1,colB2);
			pN1.add(labSP2);		setBGC(labSP2,colB2);
		}
		// For param0 3 and above only the tilt and azimuth field is shown; calc3 reads just sang
		// from the roof and object fields.
		if(param0 >= 3){
			pN1.add(labSang);
		}
		setBGC(labSang,colB2);
		pN1.add(labMode);				setBGC(labMode,colB2);
		pN1.add(labTsh);				setBGC(labTsh,colB2);
		pN1.add(labTeh);				setBGC(labTeh,colB2);
		pN1.add(labTmh);				setBGC(labTmh,colB2);
		if(param0 == 1){
			pN1.add(ckb1);
			ckb1.setBackground(colB1);
		}else{
			pN1.add(labDm1);				setBGC(labDm1,colB2);
		}
		pN.add(pN1);
		
		if(param0 >= 3){
			pN2.setLayout(new GridLayout(12,1));
		}else{
			pN2.setLayout(new GridLayout(11+4*param01,1));
		}
		pN2.add(cbPos);				setPos();
										cbPos.setMaximumRowCount(30);
		pN2.add(labLatv);				setBF1(labLatv,Color.BLUE);
										// Default label background, kept so changeNum can restore
										// it after whitening the labels in custom-point mode.
										colLab = labLatv.getBackground();
		pN2.add(labLonv);				setBF1(labLonv,Color.BLUE);
		
		// cbY is never added to a panel and is disabled at the end of init, so calc always reads
		// its first entry, 2011, for the February leap-year check.
		for(int j=0; j<51; j++) {
			cbY.addItem(""+(2011-j));
		}
		
		for(int j=0; j<12; j++) {
			cbM.addItem(""+(j+1));
		}
		pN2.add(cbM);
										cbM.setMaximumRowCount(12);
										// Set before the listeners are attached, so this fires no
										// recalculation.
										cbM.setSelectedItem(""+today[1]);
		
		for(int j=0; j<31; j++) {
			cbD.addItem(""+(j+1));
		}
		pN2.add(cbD);
										cbD.setMaximumRowCount(31);
										cbD.setSelectedItem(""+today[2]);
		pN2.add(btnN);
		if(param0 == 1){
			pN2.add(tfSang);			tfSang.setForeground(Color.BLUE);
			pN2.add(tfSabh);			tfSabh.setForeground(Color.BLUE);
			pN2.add(tfSP1);				tfSP1.setForeground(Color.BLUE);
			pN2.add(tfSP2);				tfSP2.setForeground(Color.BLUE);
		}

		if(param0>=3){
			pN2.add(tfSang);
		}
		tfSang.setForeground(Color.BLUE);
		
		pN2.add(cbMode);
		pN2.add(labTsv);				setBF1(labTsv,Color.BLUE);
		pN2.add(labTev);				setBF1(labTev,Color.BLUE);
		pN2.add(labTmv);				setBF1(labTmv,Color.BLUE);
		pN2.add(btnCal);
		pN.add(pN2);
		pW.add(pN);
		
		// Map panel; its size is cached in w and h for paintS, mouseP and drawCLL.
		pS = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				w = getWidth();		h = getHeight();
				paintS(g);
			}
		};
		pW.add(pS);
		c.add(pW);

		// Chart panel. Its margins are one twentieth of the width and one tenth of the height: a
		// 700x350 panel gives dx 35, dy 35 and origin (35, 315).
		pC = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);
				w2 = getWidth();	h2 = getHeight();	// キャンバスのサイズ
				dx = w2/20;		dy = h2/10;				// 余白
				x0 = dx;		y0 = h2-dy;				// 原点 (0,0)

				paintC(g);
			}
		};
		c.add(pC);

		// リスナとアダプタ
		ilis = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// A combo box fires DESELECTED for the old item and SELECTED for the new one, so
				// only the latter is handled, once per change.
				if(e.getStateChange() == ItemEvent.DESELECTED) return;
				Object obj = e.getSource();
				if(obj==cbPos) btnCalc();
				// The day list is trimmed or extended to the new month's length before
				// recalculating, so the selected day stays valid.
				if(obj==cbM) { setItemDay(); btnCalc(); };
				if(obj==cbD) btnCalc();
				// Mode 7 stops any running animation by clearing runFlag and leaves the inputs
				// disabled. Other modes recalculate directly for param0 2 and 3+, while 0 and 1
				// start a new run only when none is active. Step modes (index 3 and above) then
				// disable the button so that chart clicks drive the steps.
				if(obj==cbMode){
				    mode = cbMode.getSelectedIndex();
				    if(mode == 7){
				    	setEnable(false);
				    	runFlag = 0;
				    } else{
				    	if(param0 == 2){
				    		calc2();
				    	}else if(param0 >= 3){
				    		calc3();
				    	}else if(runFlag == 0){
				    		btnCalc();
				    	}
				    	if(mode < 3){
				    		btnCal.setEnabled(true);
				    	}else{
				    		btnCal.setEnabled(false);
				    		runFlag = 1;
				    	}
				    }
				}
				repaint();
			}
		};
		cbPos.addItemListener(ilis);
		cbM.addItemListener(ilis);
		cbD.addItemListener(ilis);
		cbMode.addItemListener(ilis);

		alis = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if(obj==btnCal) btnCalc();
				if(obj==btnN) changeNum();
				// Turning shadows on opens the irradiance dialog, parses the roof and object
				// fields and recalculates; turning them off only closes the dialog.
				if(obj==ckb1){
					if(ckb1.isSelected()){
				  		dialog = new MyDialogG();
						getShadowData();
						btnCalc();
				  	}else dialog.dispose();
				}
				repaint();
			}
		};
		btnCal.addActionListener(alis);
		btnN.addActionListener(alis);
		ckb1.addActionListener(alis);
		setItemDay();		// the day list starts at the current month's length, as after a month change

		pS.addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent e) { mouseP(e,1); }
		});
		pS.addMouseMotionListener(new MouseMotionAdapter() {
		    public void mouseMoved(MouseEvent e) { mouseP(e,0); }
		});

		// Click regions are tested in order. The bottom-right corner prints the yearly table
		// (param0 3+). When idle, the small green box just right of the bottom centre cycles
		// preset conditions. A right click on the right half resets the shadow panning, and any
		// other click releases the next step of a step-mode animation.
		pC.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				xpos = e.getX();
				ypos = e.getY();
				if(param0 >= 3 && xpos > w2-dx && ypos > h2-dy/2){
					consoleOut3();
				}else if(xpos > w2/2 && xpos < w2/2+w2/20 && ypos > h2*19/20){
					if(runFlag != 0) return;
					setCond();
					btnCalc();
					repaint();
				}else if(e.getButton() == MouseEvent.BUTTON3){
					if(xpos > w2/2){
						orgx = orgy = 0;
						repaint();
					}
				}else{
					goFlag = 1;
				}
		    }
		});
		pC.addMouseMotionListener(new MouseMotionAdapter() {
		    public void mouseDragged(MouseEvent e) { dragShadow(e); }
		});
		labLatv.addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent e) { changePos(e,0); }
		});
		labLonv.addMouseListener(new MouseAdapter() {
		    public void mousePressed(MouseEvent e) { changePos(e,1); }
		});

		pN.setBorder(border2);	pS.setBorder(border2);	pC.setBorder(border2);

		// Selecting this index fires the item listener and so the first calculation. consoleOut3
		// and paintCpeak show measured values only while this index is selected.
		cbPos.setSelectedIndex(585);
		cbY.setEnabled(false);
		// For param0 2 the yearly chart is recomputed on each selection, so the button stays off.
		if(param0 == 2) btnCal.setEnabled(false);
		
		repaint();

	}

	/**
	 * For param0 0 and 1 the button walks a three-state runFlag: 0 starts calc (which sets 1), 1
	 * pauses (2) and 2 resumes (1), and the caption follows. For 3 and above, the tilt text is
	 * saved in tfS0 before getShadowData may rewrite a leading "*". A run1 thread is started only
	 * in that case.
	 */
	public void btnCalc() {
		optS = 0;
		if(param0 == 2){
			calc2();
			return;
		}else if(param0 >= 3){
			tfS0 = tfSang.getText();
			getShadowData();
			if(optS==0){
				calc3();
				return;
			}
			runFlag = 1;
			th = new Thread(pf);	// 別スレッドで
			th.start();
		}else if(runFlag == 0){
			btnCal.setText("一時停止");
			calc();
		}else if(runFlag == 1){
			btnCal.setText("(停止中)　計算再開");
			runFlag = 2;
		}else{
			btnCal.setText("一時停止");
			runFlag = 1;
		}
	}

	/**
	 * Reads the selected date and, unless in custom-point mode (k47 3), copies the site's
	 * coordinates, shown as degrees and decimal minutes (34.45 becomes 34°27.0'). If shadow data
	 * fail to parse, the inputs are re-enabled and nothing runs. Otherwise a worker thread runs
	 * run0, which re-enables the inputs when done.
	 */
	public void calc() {
		if(mode == 7) return;
		setEnable(false);
		ixP = cbPos.getSelectedIndex();
		ixY = Integer.parseInt((String)cbY.getSelectedItem());
		ixM = Integer.parseInt((String)cbM.getSelectedItem());
		ixD = Integer.parseInt((String)cbD.getSelectedItem());
		if(k47 != 3){
			lat = Lat[ixP];
			lon = Lon[ixP];
			hei = Hei[ixP];
		}
		md = MD[ixM-1];
		if(ixM==2 && ixY%4==0) md = 29;
				
		labLatv.setText((int)lat+"°"+df1.format(60*(lat-(int)lat))+"'");
		labLonv.setText((int)lon+"°"+df1.format(60*(lon-(int)lon))+"'");
		labHeiv.setText(df1.format(hei)+" m");
		if(ckb1.isSelected()){
			if(getShadowData()<0){
				setEnable(true);
				return;
			}
		}
		runFlag = 1;
		th = new Thread( pf );	// 別スレッドで
		th.start();
	}
	

	/**
	 * Returns altitude and azimuth at each of the NT times for day j. calcB runs first, so delta
	 * and ee belong to this day, and tsta, tend and tmid are left holding its sunrise, sunset and
	 * noon; callers copy these out right after.
	 */
	public double[][] calc(double j) {  // [NT][2]
		double[][] a = new double[NT][2];

		calcB(j);
		for(int k=0; k<NT; k++){
			calc(j,4+k*0.1);  // 時:単位
			a[k][0] = angH;
			a[k][1] = angA;
		}
		return a;
	}
	
	// j-0.5: 1/1, 0:00
	public void calc(double j,double ts) {  // ts: 時:単位, 返値: angH, angA
		// Reads only ts, lat, lon and the delta and ee left by the last calcB; the day argument is
		// not used. T is local apparent solar time in hours and tt the hour angle in degrees, zero
		// at solar noon. At lon 135 with ee 0, ts 12 gives tt 0, and for a site north of the
		// declination the azimuth comes out 180, due south.
		Ts = ts;
		T = Ts + (lon-longitude0)/15 + ee;
		tt = 15*T-180;

		double phi = lat * Math.PI / 180;
		double dl  = delta * Math.PI / 180;
		double q   = tt * Math.PI / 180;

		angH = Math.asin(Math.sin(phi)*Math.sin(dl)+Math.cos(phi)*Math.cos(dl)*Math.cos(q));  // High
		// atan2 of the east–west and north–south parts of the sun direction, shifted by π.
		// Afternoon hour angles make the first argument positive, giving azimuths above 180
		// (west).
		angA = Math.atan2( (Math.cos(dl)*Math.sin(q)/Math.cos(angH)),((Math.sin(angH)*Math.sin(phi)-Math.sin(dl))/Math.cos(angH)/Math.cos(phi))) + Math.PI;
		angH *= 180/Math.PI;
		angA *= 180/Math.PI;  // 北を0°で東回りにかぞえる
	}

	/**
	 * The day angle q = 2πj/365 feeds Fourier series for the declination delta in degrees, the
	 * equation of time ee in hours and the sun–earth distance factor. Sunrise and sunset use the
	 * hour angle of zero altitude, cos ω = -tan φ·tan δ, without refraction. ω 90° gives solar
	 * times 6 and 18, so at lon 135 with ee 0 tsta is 6, tend 18 and tmid 12. Where |tan φ·tan δ|
	 * exceeds 1, Math.acos returns NaN.
	 */
	public void calcB(double j) {  // j: 通日（1/1 = 0.5）
		double q=2*Math.PI/365*j;
		delta = 0.33281-22.984*Math.cos(q)-.3499*Math.cos(2*q)-.1398*Math.cos(3*q)+3.7872*Math.sin(q)+.03250*Math.sin(2*q)+.07187*Math.sin(3*q);  // delta 赤緯
		ee = 0.0072*Math.cos(q)-0.0528*Math.cos(2*q)-0.0012*Math.cos(3*q)-0.1229*Math.sin(q)-0.1565*Math.sin(2*q)-0.0041*Math.sin(3*q);
		distES = 1 / Math.sqrt(1.0001100+0.034221*Math.cos(q)+0.00128*Math.sin(q)+0.000719*Math.cos(2*q)+0.000077*Math.sin(2*q));  // 地球と太陽の距離
		
		double phi   = lat * Math.PI / 180;
		double dl    = delta * Math.PI/180;

		double angP = Math.acos(-Math.tan(dl)*Math.tan(phi))*180/Math.PI;		// 日の出・日の入の時角
		T = (-angP+180)/15; tsta = T-(lon-longitude0)/15 - ee;	// 日の出時刻 日本標準時
		T = (+angP+180)/15; tend = T-(lon-longitude0)/15 - ee;	// 日の入時刻 日本標準時
		tmid = (tsta+tend)/2;
	}
	
	/**
	 * Coarse-to-fine search for the tilt that maximises calcOpt1's yearly sum. It scans 10–45° in
	 * 5° steps, then ±5° of the best in 1° steps (snapped to 10–15 or 40–45 at the ends), then ±1°
	 * in 0.1° steps. For example, best values of 30 and then 28 lead to a final scan of 27.0–29.0.
	 */
	public void calcOpt() {
		ixP = cbPos.getSelectedIndex();
		ixM = Integer.parseInt((String)cbM.getSelectedItem());
		ixD = Integer.parseInt((String)cbD.getSelectedItem());
		if(k47 != 3){
			lat = Lat[ixP];
			lon = Lon[ixP];
		}
		labLatv.setText((int)lat+"°"+df1.format(60*(lat-(int)lat))+"'");
		labLonv.setText((int)lon+"°"+df1.format(60*(lon-(int)lon))+"'");

		double ang1 = 10.;
		double ang2 = 45.;
		Amax = calcOpt1(ang1,ang2,5.);
		
		ang1 = Amax-5.;
		ang2 = Amax+5.;
		if(ang1<10){
			ang1 = 10;
			ang2 = 15;
		}
		if(ang2>45){
			ang1 = 40;
			ang2 = 45;
		}
		Amax = calcOpt1(ang1,ang2,1.);
		ang1 = Amax-1.0;
		ang2 = Amax+1.0;
		Amax = calcOpt1(ang1,ang2,0.1);
		// Replaces only the first character of the tilt text, which getShadowData turned from "*"
		// into "0". So "*, 25" becomes "0, 25" and then, for Amax 28.8, "28.8, 25".
		tfSang.setText(df1.format(Amax)+tfSang.getText().substring(1));
		System.out.println("Amax="+df1.format(Amax));
	}
		
	/**
	 * For each tilt k from k1 to k2 (the +0.01 keeps k2 despite rounding in k), sets the panel
	 * normal and runs calcSun for all 365 days. Each day adds the direct sum sunS plus the
	 * horizontal sum sunSr weighted by (1+cos k)/2. A later tilt wins only with a strictly larger
	 * total, so ties keep the smaller tilt. Progress is drawn straight onto the chart panel.
	 */
	public double calcOpt1(double k1,double k2, double dk) {
		double sunS0 = 0.;
		double k0 = 0.;
		for(double k=k1; k<k2+0.01; k+=dk){
			Graphics g = pC.getGraphics();
			g.clearRect(w2/3,h2-2*dy-15,w2/2,15);
			g.setColor(Color.RED);
			g.drawString("年間最適傾斜角：　計算中！！！ ang = "+df1.format(k),w2/3,h2-2*dy);
			double sunS2 = 0.;
			sang[0] = k;  aal = 0;  aam = Math.sin(sang[0]*Math.PI/180);  aan = Math.cos(sang[0]*Math.PI/180);
			for(int j=0; j<365; j++){
				double[][] aa = calc(j+0.5);
				// calcSun reads sunrise and sunset from slot 3, so the values calc left for this
				// day are copied there first.
				ttsta[3] = tsta;
				ttend[3] = tend;
				calcSun(aa);
				sunS2 = sunS2+sunS+sunSr*(1+aan)/2;
			}
			System.out.println("k="+k+"  sunS0="+sunS2);
			if(sunS2 > sunS0){
				sunS0 = sunS2;
				k0 = k;
			}
		}
		return k0;
	}
		
	/**
	 * Computes, for the current run step, the object's shadow on the roof plane and on the ground,
	 * then the ground shadows of the roof's four corners. The roof rises from height sabh[2] at y
	 * 0 toward negative y: with tilt 28.8°, depth 4 and height 6, the far edge lies at y -3.50, z
	 * 7.93.
	 */
	public void calcS(double j,double ts) {  // ts: 時:単位
		calcS1(j,ts,1,sp1,sp2);
		calcS1(j,ts,0,sp10,sp20);
		double[][] srf = new double[4][3];		// 屋根面の4隅
		srf[0][0]=0.; srf[0][1]=0.        ; srf[0][2]=sabh[2];
		srf[1][0]=0.; srf[1][1]=-sabh[1]*Math.cos(sang[0]*Math.PI/180); srf[1][2]=sabh[2]+sabh[1]*Math.sin(sang[0]*Math.PI/180);
		srf[2][0]=sabh[0]; srf[2][1]=srf[1][1]; srf[2][2]=srf[1][2];
		srf[3][0]=sabh[0]; srf[3][1]=0.        ; srf[3][2]=sabh[2];
		for(int k=0; k<4; k++){
			calcS1rf(j,ts,srf[k],sprf[k]);
		}
	}

	/**
	 * Intersects the sun ray through each object endpoint with the plane a·x + b·y + c·z = d. That
	 * plane is the ground (0,0,1,0) when n is 0, or, when n is 1, the roof, whose normal (0, sin
	 * β, cos β) and d = height·cos β put (0,0,height) on it. The ray is rotated by the panel
	 * azimuth sang[1]: for a sun due south and azimuth 0, vx is 0 and vy is -cos h. Results go to
	 * row nt, and roof crossings update sha[nt].
	 */
	public void calcS1(double j,double ts,int n,double[][] sp1,double[][] sp2) {  // ts: 時:単位
		double a=0/*x*/, b=0/*y*/, c=1/*z*/, d=0;
		if(n == 0){
			a=0; b=0; c=1; d=0;
		}else{
			a = aal = 0/*x*/;
			sha[nt] = 0;  // 0:影なし
			b = aam = Math.sin(sang[0]*Math.PI/180);
			c = aan = Math.cos(sang[0]*Math.PI/180);
			d = aap = sabh[2]*c;
		}
		
		double vx = Math.cos(angH*Math.PI/180)*Math.sin((180-angA+sang[1])*Math.PI/180);
		double vy =-Math.cos(angH*Math.PI/180)*Math.cos((180-angA+sang[1])*Math.PI/180);
		double vz =-Math.sin(angH*Math.PI/180);

		// A ray with n·v ≥ 0 runs parallel to, or away from, the plane's upper side. Such a ray,
		// or a time outside the selected day's sunrise–sunset, stores a zero-length shadow at the
		// origin.
		if(a*vx+b*vy+c*vz >= 0.0 || ts < ttsta[3] || ts > ttend[3]){
			sp2[nt][0]=sp2[nt][1]=sp1[nt][0]=sp1[nt][1]=0;
		}else{
			double t;
			// Line–plane parameter t = (d - n·p)/(n·v); p + t·v is the shadow point, of which only
			// x and y are kept.
			t = (d-a*p1[0]-b*p1[1]-c*p1[2])/(a*vx+b*vy+c*vz);
			sp1[nt][0]=p1[0]+t*vx;
			sp1[nt][1]=p1[1]+t*vy;
			t = (d-a*p2[0]-b*p2[1]-c*p2[2])/(a*vx+b*vy+c*vz);
			sp2[nt][0]=p2[0]+t*vx;
			sp2[nt][1]=p2[1]+t*vy;
			// Only the roof shadow is tested against the roof edges, and only strictly between
			// sunrise and sunset.
			if(n == 1 && ts>ttsta[3] && ts<ttend[3])  calcSha();
		}
	}

	/**
	 * Projects the same ray as calcS1 from one roof corner onto the ground z = 0; a sun below the
	 * horizon leaves the corner at the origin.
	 */
	public void calcS1rf(double j,double ts,double[] srf,double[] sprf) {  // ts: 時:単位; 屋根面の4隅の地面(z=0)への影
		double a=0/*x*/, b=0/*y*/, c=1/*z*/, d=0;  // ベクトル法線
		
		double vx = Math.cos(angH*Math.PI/180)*Math.sin((180-angA+sang[1])*Math.PI/180);
		double vy =-Math.cos(angH*Math.PI/180)*Math.cos((180-angA+sang[1])*Math.PI/180);
		double vz =-Math.sin(angH*Math.PI/180);  // ベクトル

		if(a*vx+b*vy+c*vz >= 0.0){
			sprf[0]=sprf[1]=0;
		}else{
			double t;
			t = (d-a*srf[0]-b*srf[1]-c*srf[2])/(a*vx+b*vy+c*vz);
			sprf[0]=srf[0]+t*vx;
			sprf[1]=srf[1]+t*vy;
		}
	}

	/**
	 * The roof outline in x–y runs (0,0), (width,0), (width,y3), (0,y3), with y3 = -depth·cos β.
	 * sha[nt] becomes 1 when the shadow segment properly crosses any of the four edges, and
	 * otherwise keeps the 0 set by calcS1.
	 */
	public void calcSha() {  // 影が屋根の縁と交差するかを判定し sha に設定
		double x1 = sp1[nt][0], y1 = sp1[nt][1],
			   x2 = sp2[nt][0], y2 = sp2[nt][1],
			   x3 = sabh[0],
			   y3 = -sabh[1]*Math.cos(sang[0]*Math.PI/180);
		if(calcSha1(x1,y1,x2,y2,0,0, x3,0)>0
		|| calcSha1(x1,y1,x2,y2,x3,0, x3,y3)>0
		|| calcSha1(x1,y1,x2,y2,x3,y3, 0,y3)>0
		|| calcSha1(x1,y1,x2,y2,0,y3, 0,0)>0) sha[nt] = 1;		
	}

	/**
	 * Tests whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4); t is the position
	 * along the first and u along the second. Both must lie strictly inside (eps, 1-eps), so
	 * touching at an end, or being near-parallel (|det| < 0.001), counts as no crossing. Example:
	 * (0,0)-(2,0) against (1,-1)-(1,1) gives det = -4, t = 0.5 and u = 0.5, so the result is 1.
	 */
	public int calcSha1(double x1,double y1, double x2,double y2, double x3,double y3, double x4,double y4) {
		double eps = 0.001;
		double xa1 = x2-x1, ya1 = y2-y1, xa2 = x3-x1, ya2 = y3-y1, xa3 = x4-x3, ya3 = y4-y3,
			   det = -xa1*ya3+ya1*xa3;
		if(Math.abs(det) < eps) return 0;  // 平行
		double t = (xa1*ya2-ya1*xa2)/det,
			   u = (-xa2*ya3+ya2*xa3)/det;
		if(t < eps || t > 1-eps) return 0;
		if(u < eps || u > 1-eps) return 0;
		return 1;		// クロス
	}
	
	/**
	 * Integrates in 0.1 h steps between the selected day's sunrise and sunset (slot 3). The
	 * incidence cosine ah = -(n·v) goes into sunS, sin(altitude) goes into sunSr, and the running
	 * total is recorded in ss. tstaS and tendS start at sunrise and sunset and are narrowed to
	 * where ah changes sign. Callers must set aal, aam, aan, ttsta[3] and ttend[3] first.
	 */
	public void calcSun(double[][] aa) {
		double ah0 = 0;		// 直前の入射成分
		tstaS = ttsta[3];
		tendS = ttend[3];
		sunS = sunSr = 0.0;
		for(int k=0; k<NT; k++){
			double ts = 4+0.1*k;
			// ss[k] holds the total before step k, so skipped steps still carry the running sum
			// forward.
			ss[k] = sunS;
			double h,a,vx,vy,vz,ah;
			h = aa[k][0]*Math.PI/180;
			a = (180-aa[k][1]+sang[1])*Math.PI/180;
			vx = Math.cos(h)*Math.sin(a);
			vy =-Math.cos(h)*Math.cos(a);
			vz =-Math.sin(h);
			ah = -(aal*vx+aam*vy+aan*vz);							// パネル面への入射成分
			if(ts < ttsta[3] || ts > ttend[3]) continue;
			if(ah0 <= 0 && ah <= 0){  // 日射がない間は加算しない
				ah0 = ah;
				continue;
			}
			if(ah0 <= 0 && ah > 0){
				// The start is interpolated linearly to where ah crosses zero between the previous
				// step and this one, and is never earlier than sunrise. Only dark steps between
				// sunrise and sunset feed ah0, so a panel lit at the first step starts at sunrise.
				tstaS = Math.max(tstaS,ts-0.1*ah/(ah-ah0));
				ah0 = ah;
			}else if(ah0 > 0 && ah <= 0){
				// Linear interpolation of the sign change: ah0 0.2 and ah -0.1 at 17.0 give 17.0 -
				// 0.1·(-0.1)/(-0.3) ≈ 16.97. The step is not added and ah0 stays positive, so a
				// later positive step is summed in the last branch.
				tendS = Math.min(tendS,ts-0.1*ah/(ah-ah0));
				continue;
			}else{
				ah0 = ah;
			}
			// Rectangle rule with a width of 0.1 h; sunSr uses -vz, the sine of the altitude.
			sunS += ah*0.1;		sunSr += -vz*0.1;
			ss[k] = sunS;
		}
	}

	/**
	 * Computes sunrise, sunset and noon for each of the 365 days at the selected site. It keeps
	 * the earliest and latest sunrise and sunset with their day index, and the strict comparisons
	 * keep the first of equal days. In window mode each day is printed. Finally the selected date
	 * is recomputed for the labels, and the arrays are left for paintCtime.
	 */
	public void calc2() {
		int isb = 0,isd = 0;
		timeE0 = timeS0 = 24;  // 0:00をまたぐことはないものとする。
		timeE1 = timeS1 = 0.0;
		jE0 = jE1 = jS0 = jS1 = 0;

		ixP = cbPos.getSelectedIndex();
		ixM = Integer.parseInt((String)cbM.getSelectedItem());
		ixD = Integer.parseInt((String)cbD.getSelectedItem());
		if(k47 != 3){
			lat = Lat[ixP];
			lon = Lon[ixP];
		}
		labLatv.setText((int)lat+"°"+df1.format(60*(lat-(int)lat))+"'");
		labLonv.setText((int)lon+"°"+df1.format(60*(lon-(int)lon))+"'");

		for(int j=0; j<365; j++){
			calcB(j+.5);
			timeS[j] = tsta;
	  		timeE[j] = tend;
	  		timeM[j] = tmid;
	  		if(tsta < timeS0){
	  			timeS0 = tsta;
	  			jS0 = j;
	  		}
	  		if(tsta > timeS1){
	  			timeS1 = tsta;
	  			jS1 = j;
	  		}
	  		if(tend < timeE0){
	  			timeE0 = tend;
	  			jE0 = j;
	  		}
	  		if(tend > timeE1){
	  			timeE1 = tend;
	  			jE1 = j;
	  		}
	  		if(appletMode==0){
		 		isb++;
		  		System.out.println("j="+j+" "+(isd+1)+"/"+isb+": "+convT2(tsta)+" , "+convT2(tend));
		  		// isb counts the days within month isd, so the printout reads as month/day.
		  		if(isb==MD[isd]){ isd++; isb=0; }
	  		}
	  	}

		calcB(getJd(ixM,ixD));
		labTsv.setText(convT2(tsta));
		labTev.setText(convT2(tend));
		labTmv.setText(convT2(tmid));
  		btnCal.setEnabled(false);
	}
		
	/**
	 * For every day, scans the NT samples for the largest incidence cosine and stores its angle,
	 * peak output and time in peakP. Measured values from readDataP are averaged per month, and
	 * the selected date's angle and time go to the labels. getShadowData runs first so sang is
	 * current when the panel normal is set.
	 */
	public void calc3() {
		int peakFlag = 1;		// 1: 最小入射角の時刻を細かく求める
		double peak = 5.365;	// kW
		double peak00 = 0.94;	// 損失係数
		double optf = 0.95;		// 損失係数
		int[] nshadow = {9,10,12,14,16,17,20,23,19,16,13,11};	// 月別の減衰率(%)
		double[] a5 = {2.28,2.84,3.72,4.71,5.43,5.08,5.2,5.36,3.88,3.36,2.52,2.13};
		double[] a5a = {3.12,3.53,4.16,4.81,5.15,4.68,4.85,5.28,4.12,4.07,3.38,3.04};
		double[] a5b = {3.4,4.4,6.2,8.4,9.9,7.6,8.5,8.6,7.5,6.6,4.6,4.0};
		double[] a5d = {4.7,6.0,7.7,7.8,8.6,8.7,9.2,8.9,7.6,6.2,4.6,4.2};

		ixP = cbPos.getSelectedIndex();
		ixM = Integer.parseInt((String)cbM.getSelectedItem());
		ixD = Integer.parseInt((String)cbD.getSelectedItem());
		if(k47 != 3){
			lat = Lat[ixP];
			lon = Lon[ixP];
		}
		labLatv.setText((int)lat+"°"+df1.format(60*(lat-(int)lat))+"'");
		labLonv.setText((int)lon+"°"+df1.format(60*(lon-(int)lon))+"'");

		readDataP();

		for(int k=0; k<12; k++){
			peakPa[k] = 0.;
			peakPn[k] = 0;
		}
		getShadowData();
		aal = 0;  aam = Math.sin(sang[0]*Math.PI/180);  aan = Math.cos(sang[0]*Math.PI/180);
		int ixM0=1;
		int ixD0=0;
		int ixD01=0;		// 実測値のある最初の日（通日）
		int ixD04=0;		// 実測値のある最後の日（通日）
		int i1 = 0;			// 実測値のある日数
		double peakTD = 0.;	// 指定日の最小入射角の時刻
		double peakAD = 0.;	// 指定日の最小入射角
		double a50 = a5[0];
		double a5a0 = a5a[0];
		double nsh0 = nshadow[0];
		// Selected date as a day value; (int)jd is its 0-based day index, compared with j below.
		double jd = getJd(ixM,ixD);
		for(int j=0; j<365; j++){
			double[][] aa = calc(j+.5);
			double sunA0 = 0.;		// 入射成分の最大値
			double sunA1 = 0.;		// その時刻のインデックス
			// Day-of-month counter. When it passes the month length, the finished month's measured
			// average and midpoint day are stored, and counting restarts at 1 for the new month.
			// December is closed after the loop.
			ixD0++;
			if(ixD0 > MD[ixM0-1]){
				a50 = a5[ixM0-1];
				a5a0 = a5a[ixM0-1];
				nsh0 = nshadow[ixM0];
				if(i1>0) peakPa[ixM0-1] /= i1;
				peakPn[ixM0-1] = (ixD01+ixD04)/2;
				ixM0++;  ixD0 = 1;  i1 = 0;  ixD04 = 0;  ixD01 = 0;
			}
			for(int k=0; k<NT; k++){
				double h,a,vx,vy,vz,ah;
				h = aa[k][0]*Math.PI/180;
				a = (180-aa[k][1]+sang[1])*Math.PI/180;
				vx = Math.cos(h)*Math.sin(a);
				vy =-Math.cos(h)*Math.cos(a);
				vz =-Math.sin(h);
				ah = -(aal*vx+aam*vy+aan*vz);
				if(ah>sunA0){
					sunA0 = ah;
					sunA1 = k;
				}
			}
			// A day whose incidence cosine never exceeds 0 keeps sunA0 at 0, giving 90° and the
			// time 4:00.
			peakP[j][0] = Math.acos(sunA0)*180/Math.PI;  // 最小入射角
			// Output = (0.6 + 0.6·cos)·peak·(1 - monthly loss/100)·loss factors. With cos 1 and 9%
			// loss this is 1.2·5.365·0.91·0.94·0.95 ≈ 5.23.
			peakP[j][1] = (0.6+0.6*sunA0)*peak*(1-nsh0/100.)*peak00*optf;  // ピーク発電
			peakP[j][3] = 4+sunA1/10;

			if(peakP[j][2] > 0){
				peakPa[ixM0-1] += peakP[j][2];  // 実測値の月合計
				if(ixD01==0) ixD01 = j;
				ixD04 = j;
				i1++;
			}
			if(j==(int)jd){
				peakTD = peakP[j][3];
				peakAD = peakP[j][0];
			}

			// Refines the time around the best sample in 30 s steps (k/12 of 0.1 h) over ±6 min.
			// The cosine is followed while it does not drop, and at the first drop the previous
			// step becomes the peak. calc ignores its day argument, so these samples use the delta
			// and ee that calc(j+.5) left for day j. If the cosine never drops, the coarse values
			// stay.
			if(peakFlag==1){
				double smax = 0.0;
				for(int k=-12; k<=12; k++){   // 前後6分を30秒刻みで
					calc(jd,4.0+(sunA1+k/12.)*0.1);  // 時:単位
					double h,a,vx,vy,vz,ah;
					h = angH*Math.PI/180;
					a = (180-angA+sang[1])*Math.PI/180;
					vx = Math.cos(h)*Math.sin(a);
					vy =-Math.cos(h)*Math.cos(a);
					vz =-Math.sin(h);
					ah = -(aal*vx+aam*vy+aan*vz);
					if(ah>=smax){
						smax = ah;
						continue;
					}
					peakP[j][0] = Math.acos(smax)*180/Math.PI;  // 最小入射角
					peakP[j][1] = (0.6+0.6*smax)*peak*(1-nsh0/100.)*peak00*optf;  // ピーク発電
					peakP[j][3] = 4.0+(sunA1+(k-1)/12.)*0.1;
					if(j==(int)jd){
						peakTD = peakP[j][3];	peakAD = peakP[j][0];
					}
					break;
				}
			}
		}
		
		if(i1>0) peakPa[11] /= i1;
		peakPn[11] = (ixD01+ixD04)/2;

		calcB(jd);
		labTsv.setText(convT(tsta,1));
		labTev.setText(convT(tend,1));
		labTmv.setText(df2.format(peakAD)+"°　"+convT(peakTD,1)+" 頃");

	}

	/**
	 * Cycles k47 through the four site filters. In custom-point mode (3) the site list is disabled
	 * and the coordinate labels turn white; a right click on them opens changePos's input box.
	 */
	public void changeNum() {
		k47 = (k47+1)%4;
		btnN.setText(strNum[k47]);
		if(k47 == 3){
			cbPos.setEnabled(false);
			setBGC(labLatv,Color.WHITE);
			setBGC(labLonv,Color.WHITE);
		}else{
			cbPos.setEnabled(true);
			setBGC(labLatv,colLab);
			setBGC(labLonv,colLab);
		}
		repaint();
	}
		
	/**
	 * Acts only in custom-point mode and on a right click. It asks for degrees and minutes
	 * separated by a comma ("34, 27" gives 34.45°) and sets lat or lon. It then moves the map
	 * marker there, sets the height to 0 and recalculates as param0 requires. Input without a
	 * comma, or with numbers that do not parse, shows a message and changes nothing.
	 */
	public void changePos(MouseEvent e,int n) {  // n=0: 北緯, 1: 東経
		String[] si = {"34, 27","132, 25"};
		if(k47 == 3 && e.getButton() == MouseEvent.BUTTON3){
			String s0 = "北緯";
			if(n==1) s0 = "東経";
			s0 += "： （度, 分）";
			String ans = JOptionPane.showInputDialog(pf,s0,si[n]);
			if(ans == null || ans.equals("")) return;
			int i0 = ans.indexOf(",");
			if(i0 < 0){  errMes("illegal data");  return;  }
			double a,b;
			try{
				a = Double.parseDouble(ans.substring(0,i0));
				b = Double.parseDouble(ans.substring(i0+1));
			} catch (Exception e2){
				errMes("illegal data");
				return;
			}
			if(n==0) lat = a+b/60;
			else     lon = a+b/60.;
			fc = lat*Math.PI/180;  // 単位：rad
			tc = lon*Math.PI/180;  // 単位：rad
			sc = convAtoS1(tc,fc);
			hei = 0;
			if(param0 < 2){
				calc();
			} else if(param0 == 2){
				calc2();
			} else         calc3();
		}
	}

	/**
	 * Prints peakP as a 365-line table, tracking month and day with MD. The measured column
	 * appears only for param0 below 4 with index 585 selected, and the output column only for
	 * param0 below 4.
	 */
	public void consoleOut3() {
		int isb = 0,isd = 0;
		if(param0 == 3)  System.out.println("月/日　 最小　　 最大　　その　ピーク発電(kW)");
		else             System.out.println("月/日　 最小　　 最大　　その");
		if(param0 <= 3){
			if(ixP==585) System.out.println("　　　 入射角　日射強度　時刻　　理論　実際");
			else         System.out.println("　　　 入射角　日射強度　時刻　　理論");
		}else            System.out.println("　　　 入射角　日射強度　時刻");

		for(int j=0; j<365; j++){
			isb++;
			System.out.print(isd+1<10? " "+(isd+1) : isd+1);
			System.out.print("/");
			System.out.print(isb<10? " "+isb : isb);
			System.out.print("   "+df2.format(peakP[j][0]));
			System.out.print("    "+df3.format(Math.cos(peakP[j][0]*Math.PI/180)));
			System.out.print("  "+convT(peakP[j][3],0));
			if(param0 < 4){
				System.out.print("    "+df2.format(peakP[j][1]));
				if(ixP==585) System.out.println("  "+df2.format(peakP[j][2])); else  System.out.println();
			}else  System.out.println();
	  		if(isb==MD[isd]){ isd++; isb=0; }
	  	}
	}

	/**
	 * Rounds to the nearest minute and pads single-digit hours with a space. For example, 6.999
	 * gives 59.94 minutes, which rounds to 60 and carries to " 7:00". n 1 uses " : " as the
	 * separator.
	 */
	public String convT(double t,int n) {  // 時刻 時:単位
		String s="";
		String s1=":";
		if(n == 1) s1= " : ";
		int it = (int)t;
		int mi = (int)((t-it)*60+0.5);
		if(mi==60){ mi = 0; it++; };
		s = it<10? " "+it+s1 : it+s1;
		s = mi<10? s+"0"+mi : s+mi;  // 分だけ
		return s;
	}
	
	/**
	 * Truncates minutes and rounds seconds, carrying upward. 5.5 gives " 5:30:00", and 5.99999
	 * gives 59 min and 59.96 s, which round to 60 and carry to " 6:00:00".
	 */
	public String convT2(double t) {  // 時刻 時:単位
		String s="";
		int it = (int)t;  // 時
		int mi = (int)((t-it)*60);  // 分
		int se = (int)(((t-it)*60-mi)*60+0.5);  // 秒
		if(se==60){ se = 0; mi++; };
		if(mi==60){ mi = 0; it++; };
		s = it<10? " "+it+":" : it+":";
		s = mi<10? s+"0"+mi+":" : s+mi+":";
		s = se<10? s+"0"+se : s+se;
		return s;
	}
	
	// dash: 0:実、1:点線
	public void drawLineD(Graphics g,int dash,int x1,int y1,int x2,int y2) {  // 点線
		if(dash == 0){
			g.drawLine(x1,y1,x2,y2);
		}else{
			int n=7;
			int xx1 = x1,yy1 = y1,xx2,yy2;
			for(int i=1; i<=n; i++){
				xx2 = x1+(x2-x1)*i/n;
				yy2 = y1+(y2-y1)*i/n;
				if(i%2 == 1) g.drawLine(xx1,yy1,xx2,yy2);
				xx1 = xx2;
				yy1 = yy2;
			}
		}
	}
	
	/**
	 * Draws the labelled box in the map's top-left corner; mouseP treats presses inside w/10 by
	 * h/20 as toggling the reduced map.
	 */
	public void drawOptRect(Graphics g,int xx,String s) {
		int bw = w/10;
		int bh = h/20;
		g.clearRect(xx,1,bw,bh);
		g.setColor(Color.GREEN);
		g.drawRect(xx,1,bw,bh);
		g.drawString(s,xx+bw/3,bh-2);
	}

	/**
	 * Pans the shadow view while shadows are on and the button is enabled; drags starting on the
	 * left half are ignored. Horizontal movement is subtracted because paintCshadow draws x
	 * mirrored, and xpos and ypos from the press serve as the reference point.
	 */
	public void dragShadow(MouseEvent e) {
		if(ckb1.isSelected() && btnCal.isEnabled()){
			int x = e.getX();
			if(x < w2/2) return;
			int y = e.getY();
			orgx -= x-xpos;
			orgy += y-ypos;
			xpos = x;
			ypos = y;
			repaint();
		}
	}

	public void errMes(String s) {

		JOptionPane.showMessageDialog(pf,s,"message",JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Returns the day value used by calcB, 0.5 for 1/1: 3/21 gives 0.5 + 31 + 28 + 20 = 79.5.
	 */
	public double getJd(int iM,int iD) {	// 1/1 = 0.5
		double j = 0.5;
		for(int i=0; i<iM-1; i++) j += MD[i];
		j += iD-1;
		return j;
	}

	/**
	 * Inverse of getJd for 0-based day indices: 0 gives 1/1 and 31 gives 2/1.
	 */
	public String getMandD(int jd) {	// 通日 --> 月/日
		int iM = 1;
		int iD = 1;
		for(int i=0; i<jd; i++){
			if(iD==MD[iM-1]){ iM++; iD = 0; }
			iD++;
		}
		return iM+"/"+iD;
	}
	
	/**
	 * Parses the four roof and object fields, then clips the object segment at the roof plane so
	 * that p1–p2 is the part above the roof. t is where the segment meets the plane. Only a
	 * crossing within the segment (0 ≤ t ≤ 1) replaces the endpoint below the plane, chosen by the
	 * side pp1 lies on along the upward normal. Returns -1 after a message if any field fails to
	 * parse.
	 */
	public int getShadowData() {
		try{
			if(param0==4){
				String s = tfSang.getText();
				// With param0 4, a leading "*" requests the tilt search. It is replaced by "0" so
				// the field parses, and optS tells btnCalc to start the search.
				if(s.startsWith("*")){
					tfSang.setText("0"+s.substring(1));
					optS = 1;
				}
			}
			sang = getShadowData1(tfSang,2);
			sabh = getShadowData1(tfSabh,3);
			pp1 = getShadowData1(tfSP1,3);
			pp2 = getShadowData1(tfSP2,3);
			for(int k=0; k<3; k++){
				p1[k] = pp1[k];
				p2[k] = pp2[k];
			}
			double[] p0 = new double[3];
			double a=Math.sin(sang[0]*Math.PI/180);
			double b=Math.cos(sang[0]*Math.PI/180);
			double c=sabh[2]*b;
			double t = a*(pp2[1]-pp1[1])+b*(pp2[2]-pp1[2]);
			if(t != 0){
				t = (c-a*pp1[1]-b*pp1[2])/t;
				if(t>=0 && t<=1){
					for(int k=0; k<3; k++) p0[k] = pp1[k]+t*(pp2[k]-pp1[k]);		// 屋根面との交点
					if((pp1[1]-p0[1])*a+(pp1[2]-p0[2])*b > 0){
						System.out.println("p2 = p0");
						for(int k=0; k<3; k++) p2[k] = p0[k];
					}else{
						System.out.println("p1 = p0");
						for(int k=0; k<3; k++) p1[k] = p0[k];
					}
				}
			}
		}catch (Exception e){
			errMes("illegal data");
			return -1;
		}
		return 0;
	}
	
	public double[] getShadowData1(JTextField tf,int n) {
		return getShadowData2(tf.getText(),n);
	}
	
	/**
	 * Appends a comma so the last field is terminated, then reads exactly n comma-separated
	 * numbers: "7, 4, 6" with n 3 gives {7, 4, 6}. Extra fields are ignored. Fewer fields make
	 * substring or parseDouble throw, which the callers catch.
	 */
	public double[] getShadowData2(String s0,int n) {
		double[] a = new double[n];
		int sta = -1;
		int[] ka = new int[n];
		s0 += ",";  // ダミーの一つ余分
		for(int i=0; i<n; i++){
			ka[i] = s0.indexOf(",",sta+1);
			a[i] = Double.parseDouble(s0.substring(sta+1,ka[i]).trim());
			sta = ka[i];
		}
		return a;
	}
	
	/**
	 * Chooses the chart. Mode 7 draws declination, param0 2 the yearly times, and 3 and above the
	 * yearly incidence. Otherwise it draws the altitude–azimuth chart, which shrinks to the left
	 * half when the shadow view occupies the right.
	 */
	public void paintC(Graphics g) {
		int w3 = w2;
		if(mode == 7){
			paintC7(g);
			return;
		}else if(param0 == 2){
			paintCtime(g);
			return;
		}else if(param0 >= 3){
			paintCpeak(g);
			return;
		}else{
			if(ckb1.isSelected()){
				w3 = w2/2;
				paintCshadow(g);
				dialog.repaint();
			}
			g.setColor(Color.WHITE);	g.fillRect(1,1,w3-2,h2-2);
            for(int k=0; k<=9; k++){									// 水平線と数値
				int y1=y0-(h2-2*dy)*k/9;
				g.setColor(new Color(0xcccccc));
				if(k%3 == 0) g.setColor(Color.GRAY);
				g.drawLine(x0,y1,w3-dx,y1);
				g.setColor(Color.BLACK);
				g.drawString(""+k*10,dx/3,y1+5);				
			}
            for(int x=0; x<=360; x+=15){									// 垂直線
				int x1=dx+(w3-2*dx)*x/360;
				g.setColor(new Color(0xcccccc));
				if(x%90 == 0) g.setColor(Color.GRAY);
				g.drawLine(x1,y0,x1,dy);
			}
			// Analemma curves for 4:00 to 20:00 come first, then the three reference days, then
			// the selected day up to nt points, so a running animation shows its progress.
			for(int k=4; k<=20; k++) paintCsub(g,bb[k-4],bb[0].length,Color.ORANGE,k,6.5,"夏至－＞冬至");
			paintCsub(g,aa0,NT,c[0],0,7.5,"冬至");
			paintCsub(g,aa1,NT,c[1],0,8.0,"春分/秋分");
			paintCsub(g,aa2,NT,c[2],0,8.5,"夏至");
			paintCsub(g,aa3,nt,c[3],1,7.0,ixM+"/"+ixD);
			g.setColor(Color.WHITE);
			g.fillRect(dx,y0+1,w3-2*dx,dy-2);		// 下側の数値を優先するための消し
			String[] s = {"北","東","南","西","北"};
			g.setColor(Color.BLACK);
			for(int x=0; x<=360; x+=15) {									// 方位角の数値
				int x1=dx+(w3-2*dx)*x/360;
				if(!ckb1.isSelected() || (ckb1.isSelected() && x%45 == 0)) g.drawString(""+x,x1-8,h2-dy/2);
				if(x%90 == 0) g.drawString(s[x/90],x1-4,dy-2);
			}
			g.setColor(Color.BLACK);
			g.drawRect(dx,dy,w3-2*dx,h-2*dy);			// キャンバスの枠
			g.drawString("方位角（°）",w3/2,h2-3);
			g.drawString("高度（°）",dx/5,dy/2);
			// tim is non-zero only while run0 is stepping, so this readout shows the latest step's
			// time, altitude and azimuth.
			if(tim > 0){
				int xx1 = dx+(w3-2*dx)/48;
				int yy1 = (h2-2*dy)/15;
				if(!ckb1.isSelected()){
					g.setColor(Color.WHITE);		g.fillRect(xx1-5,dy+2,(w3-2*dx)/7,3*yy1+5);
					g.setColor(Color.BLUE);			g.drawRect(xx1-5,dy+2,(w3-2*dx)/7,3*yy1+5);
				}
				g.setColor(Color.RED);			g.drawString("時刻　"+convT(tim,1),xx1,dy+yy1);
												g.drawString("高度　"+df1.format(angH)+"°",xx1,dy+2*yy1);
												g.drawString("方位　"+df1.format(angA)+"°",xx1,dy+3*yy1);
				if(mode>=3)
												g.drawString("この画面clickで go!",w3/4,dy/2);
			}
		}
	}
	
	/**
	 * Plots the declination in degrees and the equation of time in minutes (ee·60) for every day
	 * on a shared ±25 scale. It calls calcB, so delta, ee, tsta and tend are left for the last
	 * day, and it resets nt.
	 */
	public void paintC7(Graphics g) {
		int m1st=0;
		int mm=0;
		int dd=365;
		int x1=0,y1=0;
		nt = 0;
		g.setColor(Color.WHITE);		g.fillRect(1,1,w2-2,h2-2);
		for(int k=-25; k<=25; k++) {  //   度
			y1=y0-(h2-2*dy)*(k+25)/50;
			g.setColor(new Color(0xcccccc));
			g.drawLine(x0,y1,w2-dx,y1);
			if(k%5 == 0){
				g.setColor(Color.GRAY);
				if(k==0) g.setColor(Color.BLACK);
				g.drawLine(x0,y1,w2-dx,y1);
				g.setColor(Color.BLACK);
				g.drawString(""+k,dx/3,y1+5);				
				g.drawString(""+k,w2-dx+5,y1+5);				
			}
		}
		for(int k=0; k<dd; k++) {  // 月日
			x1=dx+(w2-2*dx)*k/(dd-1);
			// m1st is the first day index of month mm. A grid line marks each month start, and the
			// month number sits at mid-month.
			if(k==m1st+MD[mm]){
				m1st += MD[mm];
				mm++;
				g.setColor(Color.GRAY);
				g.drawLine(x1,y0,x1,dy);
			}
			if(k==m1st+MD[mm]/2){
				g.setColor(Color.BLACK);
				g.drawString(""+(mm+1),x1,h2-dy/2);
			}
		}
		g.setColor(Color.RED);			g.drawString("太陽赤緯（°）",dx/5,dy/2);
		for(int k=0; k<dd; k++) {  // 赤緯
			calcB(k+0.5);
			int x2=dx+(w2-2*dx)*k/(dd-1);
			int y2=h2/2-(int)((h2/2-dy)*delta/25+0.5);
			if(k>0) g.drawLine(x1,y1,x2,y2);
			x1=x2;
			y1=y2;
		}
		g.setColor(Color.BLUE);			g.drawString("均時差（分）",w2-2*dx-2,dy/2);
		for(int k=0; k<dd; k++) {  // 均時差
			calcB(k+0.5);
			int x2=dx+(w2-2*dx)*k/(dd-1);
			int y2=h2/2-(int)((h2/2-dy)*ee*60/25+0.5);
			if(k>0) g.drawLine(x1,y1,x2,y2);
			x1=x2;
			y1=y2;
		}
		g.setColor(Color.BLACK);		g.drawRect(dx,dy,w2-2*dx,h-2*dy);			// キャンバスの枠
		g.drawString("月",w2/2,h2-2);
	
	}
	
	/**
	 * Draws a top view of the roof on the right half. The window spans sx1+sx2 = 20 m across and
	 * sy1+sy2 = 20 m down, shifted by the drag offsets orgx and orgy. World x runs leftward from
	 * xzero, so screen x = xzero - w3·x/20. Ground shadows are green. The roof area and its ground
	 * shadow are blanked in white, then red roof shadows are clipped to the roof rectangle. Every
	 * tenth step (each hour) uses the darker colour.
	 */
	public void paintCshadow(Graphics g) {
		double sx1 = 5.,   sx2 = 15.,   sy1 = 5.,  sy2 = 15.;
		double sxt = sx1+sx2, syt = sy1+sy2;
		int    sv = 3,   svd = 20,   toff = 0,   moff = 0;
		int w3=w2/2,h3=h2;
		double xxt = orgx*sxt/w3;
		sx1 += xxt;
		sx2 -= xxt;
		double yyt = orgy*syt/h2;
		sy1 += yyt;
		sy2 -= yyt;
		int xbase = w3;
		// With w3 350 and no panning, w3·15/20 + 0.5 = 263, so the origin lies 263 pixels right of
		// the half's left edge.
		int xzero = xbase+(int)(w3*sx2/sxt+0.5);
		int yzero = (int)(h3*sy1/syt+0.5);
		int xpeak = (int)(w3*sabh[0]/sxt);
		int ypeak = (int)(h3*sabh[1]*Math.cos(sang[0]*Math.PI/180)/syt);
		
		Color col0 = new Color(0xffffff);
		Color col1 = new Color(0xdddddd);
		Color col2 = new Color(0xbbbbbb);
		Color[] c = {new Color(0xffaaaa),Color.RED};
		Color[] cd = {new Color(0xaaffaa),Color.GREEN};
		
		g.setColor(col0);  g.fillRect(xbase,0,w3,h3);			// 背景
		int x10,x20;  x10 = -(int)sx2;  x20 = (int)sx1;
		for(int x=x10; x<=x20; x++){									// 縦線
			int x1 = xzero+(int)(w3*x/sxt);
			g.setColor(col1);  if(x%5 == 0) g.setColor(col2);
			g.drawLine(x1,0,x1,h3);
		}
		int y10,y20;  y10 = -(int)sy1;  y20 = (int)sy2;
		for(int y=y10; y<=y20; y++){									// 横線
			int y1 = yzero+(int)(h3*y/syt);
			g.setColor(col1);  if(y%5 == 0) g.setColor(col2);
			g.drawLine(xbase,y1,xbase+w3,y1);
		}
		g.setColor(Color.GRAY);
		g.drawLine(xbase,yzero,xbase+w3,yzero);
		g.drawString("x",xbase+5,yzero-2);
		g.drawLine(xzero,0,xzero,h3);
		g.drawString("y",xzero+5,h3-5);
		int kx,ky,kx1,ky1;
		// Panel orientation: the line toward "South" is turned by the azimuth sang[1] and the
		// second line is perpendicular to it, both extended svd times behind the origin.
		kx = xzero+(int)(w3*sv*Math.sin(sang[1]*Math.PI/180)/sxt);
		ky = yzero+(int)(h3*sv*Math.cos(sang[1]*Math.PI/180)/sxt);
		g.drawLine(xzero-svd*(kx-xzero),yzero-svd*(ky-yzero),kx,ky);  g.drawString("South",kx,ky);
		g.drawLine(xzero-svd*(ky-yzero),yzero+svd*(kx-xzero),xzero+svd*(ky-yzero),yzero-svd*(kx-xzero));
		if(nt>0){
			g.setColor(Color.ORANGE);
			// Sun direction relative to the panel azimuth, reused below to draw rays from the
			// object's endpoints.
			toff = (int)(w3*sv*Math.sin((angA-sang[1])*Math.PI/180)/sxt);
			moff = -(int)(h3*sv*Math.cos((angA-sang[1])*Math.PI/180)/sxt);
			kx = xzero+toff;
			ky = yzero+moff;
			g.drawLine(xzero,yzero,kx,ky);  g.drawString("Sun",kx,ky);
			g.drawLine(xbase,h3-1,xbase+w3-1,h3-1);		g.drawLine(xbase+w3-1,0,xbase+w3-1,h3-1);
			g.setColor(Color.RED);
			if(tim>0) g.drawString(convT(tim,1),kx,ky+10);
		}
		
		for(int k=0; k<nt; k++){
			kx = xzero-(int)(w3*(sp10[k][0])/sxt);
			ky = yzero+(int)(h3*sp10[k][1]/syt);		// y座標は逆向き
			kx1= xzero-(int)(w3*(sp20[k][0])/sxt);
			ky1= yzero+(int)(h3*sp20[k][1]/syt);		// y座標は逆向き
			g.setColor(cd[0]);
			if(k%10 == 0) g.setColor(cd[1]);
			g.drawLine(kx,ky,kx1,ky1);
		}			g.setColor(col0);
		g.fillRect(xzero-xpeak,yzero-ypeak,xpeak,ypeak);
		for(int k=0; k<4; k++){
			sprfx[k] = xzero-(int)(w3*sprf[k%4][0]/sxt);
			sprfy[k] = yzero+(int)(h3*sprf[k%4][1]/syt);		// y座標は逆向き
		}
			// Ground shadow of the roof, outlined by the four corner points from calcS1rf.
			Polygon pn = new Polygon(sprfx,sprfy,4);
			((Graphics2D)g).setPaint(col0);
			((Graphics2D)g).fill(pn);

		g.setClip(xzero-xpeak,yzero-ypeak,xpeak,ypeak);  // 屋根の範囲だけに影を表示
		for(int k=0; k<nt; k++){
			kx = xzero-(int)(w3*(sp1[k][0])/sxt);
			ky = yzero+(int)(h3*sp1[k][1]/syt);		// y座標は逆向き
			kx1= xzero-(int)(w3*(sp2[k][0])/sxt);
			ky1= yzero+(int)(h3*sp2[k][1]/syt);		// y座標は逆向き
			g.setColor(c[0]);
			if(k%10 == 0) g.setColor(c[1]);
			g.drawLine(kx,ky,kx1,ky1);
		}
		g.setClip(null);
		g.setColor(Color.BLACK);
		g.drawRect(xzero-xpeak,yzero-ypeak,xpeak,ypeak);

		g.setColor(Color.ORANGE);
		for(int k=0; k<5; k++){
			kx1= sprfx[k%4];		ky1= sprfy[k%4];
			if(k>0) g.drawLine(kx,ky,kx1,ky1);
			kx=kx1;  ky=ky1;
		} 
		g.setColor(new Color(0x8080ff));
		kx = xzero-(int)(w3*pp1[0]/sxt);
		ky = yzero+(int)(h3*pp1[1]/syt);		// y座標は逆向き
		kx1= xzero-(int)(w3*pp2[0]/sxt);
		ky1= yzero+(int)(h3*pp2[1]/syt);		// y座標は逆向き
		g.drawLine(kx,ky,kx1,ky1);
		if(kx==kx1 && ky==ky1) g.drawOval(kx-2,ky-2,5,5);

		g.setColor(Color.BLUE);
		kx = xzero-(int)(w3*p1[0]/sxt);
		ky = yzero+(int)(h3*p1[1]/syt);		// y座標は逆向き
		kx1= xzero-(int)(w3*p2[0]/sxt);
		ky1= yzero+(int)(h3*p2[1]/syt);		// y座標は逆向き
		g.drawLine(kx,ky,kx1,ky1);
		if(nt > 0){
			g.setColor(Color.ORANGE);
			g.drawLine(kx,ky,kx+toff,ky+moff);
			g.drawLine(kx1,ky1,kx1+toff,ky1+moff);
		}
		
		if(btnCal.isEnabled()){
			g.setColor(new Color(0xff8888));
			g.drawString("drag: 原点shift　　右click: 初期位置へ",xbase+dx,h2-3);
			if(appletMode==0){
				g.drawString("左下click: 日射条件変更",xbase+dx,h2-15);
				g.setColor(Color.GREEN);
				g.fillRect(xbase,h2*19/20,w3/20,h3/20);
				g.setColor(Color.BLUE);
				g.drawString(""+nSha,xbase+2,h2-2);
			}
		}

	}
	
	/**
	 * Draws a curve of (azimuth, altitude) points scaled to 0–360 and 0–90; a num beyond the array
	 * length draws nothing. nu 1 marks every tenth point (each hour) and the end point. On
	 * analemma curves (nu ≥ 4), points after index 13, which is 6/22 in run0's date list, turn
	 * cyan, and the hour is labelled there. The legend sits tt grid lines (10° each) above the
	 * axis, in the colour in effect at the end.
	 */
	public void paintCsub(Graphics g,double[][] a,int num,Color c,int nu,double tt,String s) {
		int x1=0,y1=0,x2=0,y2=0;
		if(num<1 || num>a.length) return;
		int w3=w2;
		if(ckb1.isSelected()){
			w3 = w2/2;
		}
		for(int k=0; k < num; k++){
			x1=dx+(int)Math.round((w3-2*dx)*a[k][1]/360+0.5);
			y1=y0-(int)Math.round((h2-2*dy)*a[k][0]/90+0.5);
			g.setColor(c);
			if(k>0) g.drawLine(x2,y2,x1,y1);
			if(nu == 1 && k%10 ==0) g.fillRect(x1-1,y1-1,3,3);
			if(nu>=4 && k==13){
				c = Color.CYAN;				
				g.setColor(Color.BLUE);
				if(nu<12) g.drawString(nu+":",x1-15,y1-2);
				else      g.drawString(nu+":",x1+5,y1-2);
			}
			x2=x1;
			y2=y1;
		}
		if(nu == 1) g.fillOval(x1-3,y1-3,7,7);
		int x3 = dx+(w3-2*dx)*20/24;
		int x4 = dx+(w3-2*dx)*21/24;
		int y3 = y0-(int)((h2-2*dy)*tt/9);
		g.setColor(c);
		g.drawLine(x3,y3-5,x4,y3-5);
		g.drawString(s,x4+5,y3);
		if(nu==4){
			y3 += (h2-2*dy)/18;
			g.setColor(Color.ORANGE);
			g.drawLine(x3,y3-5,x4,y3-5);
			g.drawString("冬至－＞夏至",x4+5,y3);
		}
	}
	
	/**
	 * Charts each day's minimum incidence angle as an intensity: pd = 20·cos - 10 maps 0.5–1.0
	 * onto the 0–10 vertical scale, and the degree ticks sit at the matching heights. Output in kW
	 * (param0 3) and measured values use 0–10 directly, labelled 0–5 on the lower half. Times
	 * (param0 4) use (t - 9.5)·2, so 12:00 sits at 5, mid-height.
	 */
	public void paintCpeak(Graphics g) {
		int m1st=0;
		int mm=0;
		int dd=365;
		double pd=0.;
		Color[] c = {Color.RED,Color.GREEN,Color.BLUE,Color.BLUE};
		String[] legend={"最小入射角","ピーク発電/理論","ピーク発電/実績","その時刻"};

		int bmode = cbMode.getSelectedIndex();
		g.setColor(Color.WHITE);		g.fillRect(1,1,w2-2,h2-2);
		for(int y=0; y<=10; y++) {
			int yy = y0-(h2-2*dy)*y/10;
			g.setColor(Color.GRAY);  g.drawLine(x0,yy,w2-dx,yy);
			if(y%2 == 0){
				g.setColor(c[0]);  g.drawString(df1.format((5+y/2)/10.),dx/3,yy+5);
			}
			if(param0 ==3 && y<=5){
				g.setColor(c[2]);  g.drawString(""+y,w2-dx+5,yy+5);				
			}
			if(param0 ==4){
				g.setColor(c[2]);  g.drawString(convT(9.5+y/2.,0),w2-dx+2,yy+5);				
			}
		}
		for(int y=0; y<=60; y+=5) {
			int yy = y0-(int)((h2-2*dy)*(2.0*Math.cos(y*Math.PI/180)-1.0)+0.5);
			g.setColor(Color.GRAY);
			if(y%10 == 0){
				g.setColor(Color.BLACK);
				g.drawString(y+" °",dx+2,yy+5);
			}
		 	g.drawLine(dx,yy,dx+3,yy);
		}
		for(int k=0; k<dd; k++) {  // 月日
			int x1=2*dx+(w2-3*dx)*k/(dd-1);
			if(k==0 || k==m1st+MD[mm]){
				if(k>0){
					m1st += MD[mm];
					mm++;
				}
				g.setColor(Color.GRAY);
				g.drawLine(x1,y0,x1,dy);
			}
			g.setColor(Color.BLACK);
			if(k==m1st+MD[mm]/2){
				g.drawString(""+(mm+1),x1,h2-dy/2);
			}
			// Each month's measured average is marked with a small cross at that month's midpoint
			// day.
			if(k==peakPn[mm] && param0 < 4 && ixP==585 && bmode!=1){
				int yy = h2-dy-(int)((h2-2*dy)*peakPa[mm]/10.+0.5);
				g.drawLine(x1-2,yy,x1+2,yy);
				g.drawLine(x1,yy-2,x1,yy+2);
			}
		}
		int ix = (int)getJd(ixM,ixD);
		for(int k=0; k<4; k++) {
		   // Series filter. The angle is hidden in mode 2, and everything but the angle in mode 1.
		   // Measured values appear only at index 585 with param0 other than 4. The time is hidden
		   // for param0 3, and both output series for param0 4.
		   if((k!=0 || bmode!=2) && (k<1 || bmode!=1) && (k!=2 || ixP==585 && param0!=4) && (k!=3 || param0!=3) && ((k-1)*(k-2)!=0 || param0!=4)){
			g.setColor(c[k]);
			int x1 = w2/4+4*k*dx;
			int yy = dy-10;
			if(param0 == 4 && k == 3) x1 = w2/4+4*dx;
			g.drawLine(x1,yy,x1+dx,yy);
			g.drawString(legend[k],x1+dx+3,yy+5);
			for(int j=0; j<dd; j++) {  // 入射角と時刻
				if(k==0){
					pd = 20*Math.cos(peakP[j][k]*Math.PI/180)-10;
				} else if(k<3) pd = peakP[j][k];
				  else         pd = (peakP[j][k]-9.5)*2.;
				int x2 = 2*dx+(w2-3*dx)*j/(dd-1);
				g.drawRect(x2-1,h2-dy-(int)((h2-2*dy)*pd/10.+0.5)-1,3,3);
				if(j==ix)	g.drawLine(x2,h2-dy,x2,dy);
			}
		  }
		}
		g.setColor(Color.BLACK);
		g.drawRect(dx,dy,w2-2*dx,h2-2*dy);			// キャンバスの枠
		g.drawString("月",w2/2,h2-2);
		g.setColor(c[0]);
		g.drawString("日射強度＆入射角",dx/5,dy/2);				
		if(optS == 1){
			if(runFlag==0) g.drawString("年間最適傾斜角：　"+df1.format(Amax),w2/3,h2-2*dy);				
			else		   g.drawString("年間最適傾斜角：　計算中！！！",w2/3,h2-2*dy);				
		}
		if(param0 <4){
				g.setColor(c[2]);  g.drawString("ピーク発電(kW)",w2-3*dx,dy/2);				
		}
		else {
				g.setColor(c[3]);  g.drawString("最小入射角時刻",w2-3*dx,dy/2);
		}
		g.setColor(new Color(0xcccccc));
		g.drawRect(w2-dx,h2-dy/2,dx,dy/2);			// クリックでコンソール出力
	}

	/**
	 * Charts sunrise, noon and sunset over the year from calc2's arrays. Mode 0 spans 4–20 h with
	 * half-hour ticks. Mode 1 shows only sunrise over 4–8 h and mode 2 only sunset over 16–20 h,
	 * both with 10-minute ticks. The earliest and latest sunrise or sunset are marked with date
	 * and time, and the selected date gets a tick.
	 */
	public void paintCtime(Graphics g) {
		int m1st=0;
		int mm=0;
		int dd=365;
		int b0=0,b1=0;
		double pd;
		Color[] c = {Color.GREEN,Color.RED,Color.BLUE};
		String[] legend={"日の出","南中","日の入"};

		int hrMin = (new int[]{4,4,16})[mode];		// 縦軸の最小時刻
		int hrMax = (new int[]{20,8,20})[mode];	// 縦軸の最大時刻
		int ticksPerHr = (new int[]{2,6,6})[mode];		// 1時間あたりの目盛数
		int nTicks = (hrMax-hrMin)*ticksPerHr;
	    nt = 0;
		g.setColor(Color.WHITE);		g.fillRect(1,1,w2-2,h2-2);
		for(int y=0; y<=nTicks; y++) {
			int y1 = y0-(h2-2*dy)*y/nTicks;
			g.setColor(new Color(0xcccccc));
			g.drawLine(x0,y1,w2-dx,y1);
			if(y%ticksPerHr == 0){
				int hr = hrMin+y/ticksPerHr;
				g.setColor(Color.GRAY);
				if((hr-6)*(hr-12)*(hr-18)==0) g.setColor(Color.BLACK);
				g.drawLine(x0,y1,w2-dx,y1);
				g.setColor(Color.BLACK);
				g.drawString(""+hr,dx/3,y1+5);				
			}
		}
		for(int k=0; k<dd; k++) {  // 月日
			int x1=dx+(w2-2*dx)*k/(dd-1);
			if(k==m1st+MD[mm]){
				m1st += MD[mm];
				mm++;
				g.setColor(Color.GRAY);
				g.drawLine(x1,y0,x1,dy);
			}
			if(k==m1st+MD[mm]/2){
				g.setColor(Color.BLACK);
				g.drawString(""+(mm+1),x1,h2-dy/2);
			}
		}
		int ix = (int)getJd(ixM,ixD);
		for(int k=0; k<3; k++) {  // 日の出、南中、日の入
		   if((mode!=1 || k==0) && (mode!=2 || k==2)){
			if(k==0){
				b0 = jS0;
				b1 = jS1;
			}
			if(k==2){
				b0 = jE0;
				b1 = jE1;
			}
			g.setColor(c[k]);
			int x1 = w2/3+3*k*dx;
			int y1 = dy-8;
			g.drawLine(x1,y1,x1+dx,y1);
			g.drawString(legend[k],x1+dx+3,dy-3);
			for(int j=0; j<dd; j++) {
				if(k==0) pd = timeS[j];
				else if(k==1) pd = timeM[j];
				else          pd = timeE[j];
				int x2 = dx+(w2-2*dx)*j/(dd-1);
				int y2 = h2-dy-(int)((h2-2*dy)*(pd-hrMin)/(hrMax-hrMin)+0.5);
				if(j>0) g.drawLine(x1,y1,x2,y2);
				if(j==ix)	g.drawLine(x2,y2-2,x2,y2+2);
				if(k!=1 && (j-b0)*(j-b1)==0){
					g.drawRect(x2-1,y2-1,3,3);
					g.drawString(getMandD(j),x2,y2-4);
					g.drawString(convT2(pd),x2,y2+15);
				}
				x1=x2;
				y1=y2;
			}
		   }
		}
		g.setColor(Color.BLACK);
		g.drawRect(dx,dy,w2-2*dx,h2-2*dy);			// キャンバスの枠
		g.drawString("月",w2/2,h2-2);
		g.drawString("時刻（時）",dx/5,dy/2);
	}
			
	/**
	 * Draws the map, which is loaded on the first paint, scaled to w0 × h0 and shifted right by dw
	 * when reduced. Then each site that passes the k47 filter is drawn, with the selected site
	 * ringed in red.
	 */
	public void paintS(Graphics g) {					// 地図と地点の表示
		int xx2,yy1;
		w0 = w-dw;
		h0 = h-dh;
		if(startFlag == 0) setInit();  // 最初の描画時に画像をload
		if(img != null){
			g.setColor(new Color(0xffeeff));  g.fillRect(0,0,w-1,h-1);
			g.drawImage(img,dw,0,w0,h0,this);
			g.setColor(Color.ORANGE);
			g.drawRect(0,0,w-1,h-1);
			drawOptRect(g,1,"A");
		}
		double x1 = (lon1-ddeg)*Math.PI/180;
		double x2 = (lon2+ddeg)*Math.PI/180;
		double y1 = (lat1-ddeg)*Math.PI/180;
		double y2 = (lat2+ddeg)*Math.PI/180;
		
		int[] ka;
		for(int k=0; k<NP; k++){
			ka = convAtoS1(Lon[k]*Math.PI/180,Lat[k]*Math.PI/180);
			xx2 = ka[0];    yy1 = ka[1];
			if(k==ixP && k47 < 3){
				g.setColor(Color.RED);
				g.fillRect(xx2-1,yy1-1,2,2);
				g.drawOval(xx2-5,yy1-5,10,10);
			}
			if((k47 != 1 || posNo[k]/1000 == 47) && (k47 != 2 || ken[k] != 0)){
				g.setColor(Color.BLUE);
				g.fillRect(xx2-1,yy1-1,2,2);
			}
		}
		// sc[0] stays 0 until a map click or typed coordinate sets it. The grey cross and the
		// coordinate readout appear only for longitudes within the box widened by ddeg.
		if(sc[0] > 0){
			if(tc > x1 && tc < x2){
				int[] b = convAtoS1(tc,fc);
				g.setColor(Color.GRAY);
				g.drawLine(b[0]-3,b[1],b[0]+3,b[1]);
				g.drawLine(b[0],b[1]-3,b[0],b[1]+3);
				if(k47 == 3){
					g.setColor(Color.RED);
					g.drawOval(b[0]-5,b[1]-5,10,10);
				}
				drawCLL(g,new double[] {tc,fc});
			}
		} 
	}
	
	/**
	 * Reads one measured value per day into peakP[j][2]. The first line also gives the starting
	 * month (characters 10–11) and day (from character 13), and each value sits in the first four
	 * characters. Later days follow on from there, wrapping from 364 to 0. On any error the stack
	 * trace is printed and the values read so far remain. The file is closed either way.
	 */
	public void readDataP(){
		BufferedReader br = null;
		try{
			if(appletMode == 0){
				File fl = new File("data/peakP0.dat");
				FileReader fr = new FileReader(fl);
				br = new BufferedReader(fr);
			}else{
				URL url = new URL(getCodeBase(),"data/peakP0.dat");
				InputStreamReader isr = new InputStreamReader(url.openStream());
				br = new BufferedReader(isr);
			}
			String s0 = br.readLine();
			int iM = Integer.parseInt(s0.substring(10,12));		// month
			int iD = Integer.parseInt(s0.substring(13))-1;		// day
			for(int k=0; k<iM-1; k++) iD += MD[k];
			for(int j=0; j<365; j++) peakP[j][2] = 0;
			peakP[iD++][2] = Double.parseDouble(s0.substring(0,4));
			for(;;){
				s0 = br.readLine();
				if(s0 == null) break;
				peakP[iD++][2] = Double.parseDouble(s0.substring(0,4));
				if(iD == 365) iD = 0;
			}
		}catch(Exception e2){
			e2.printStackTrace();
		}finally{
			try{ if(br != null) br.close(); }catch(IOException e3){}
		}
	}
	
	/**
	 * Thread body: optS 0 runs the day animation and 1 the tilt search.
	 */
	public void run() {		// 別スレッドで起動される
		if(optS==0){
			run0();
		}else{
			run1();
		}
	}

	/**
	 * Computes the three reference days plus 9/23 into aa0–aa4, with their times in ttsta, ttend
	 * and ttmid, then fills the analemma grid. It then steps through the selected day, storing
	 * each sample in aa3 and its shadows at index nt before counting it. tint1[mode] is the number
	 * of steps between repaints (6, 12, 30 and 60 minutes in step modes), and tint2[mode] the
	 * sleep in milliseconds.
	 */
	public void run0() {		// 別スレッドで起動される
		int[] aaA3 = {1223,101,116,201,215,301,316,401,416,501,516,601,615,622,701,716,801,816,901,915,923,1001,1016,1101,1116,1201,1215};
		int[] tint1 = {10,1,1,1,2,5,10};
		int phase;
		int[] tint2 = {10,50,200,10,10,10,10};
		
		aa0 = calc(getJd(12,23));
		ttsta[0] = tsta;
		ttend[0] = tend;
		ttmid[0] = tmid;
		
		aa1 = calc(getJd(3,21));
		ttsta[1] = tsta;
		ttend[1] = tend;
		ttmid[1] = tmid;
		
		aa2 = calc(getJd(6,22));
		ttsta[2] = tsta;
		ttend[2] = tend;
		ttmid[2] = tmid;
		
		aa4 = calc(getJd(9,23));
		ttsta[4] = tsta;
		ttend[4] = tend;
		ttmid[4] = tmid;

		// Whole hours 4 to 20 fill bb rows 0 to 16. calcB runs for each date because calc does not
		// read the day.
		for(int ts=4; ts<=20; ts++){
			for(int k=0; k<aaA3.length; k++){
				double j = getJd(aaA3[k]/100,aaA3[k]%100);
				calcB(j);
				calc(j,ts);  // 時:単位
				bb[ts-4][k][0] = angH;
				bb[ts-4][k][1] = angA;
			}
		}

		try{
			nt = 0;
			double j = getJd(ixM,ixD);
			calcB(j);
			ttsta[3] = tsta;
			ttend[3] = tend;
			ttmid[3] = tmid;
			for(int k=0; k<NT; k++){
				// runFlag 0, set when mode 7 is chosen, ends the loop; 2 holds it here until
				// resumed.
				if(runFlag == 0) break;
				while(runFlag == 2){
					try{
						Thread.sleep(10);
					} catch (InterruptedException e){}
				}
				double ts = 4+k*0.1;  // 時:単位
				tim = ts;
				calc(j,ts);
				aa3[nt][0] = angH;
				aa3[nt][1] = angA;
				calcS(j,ts);
				nt++;
				// phase is 1 on steps 1, 1+tint1 and so on, which repaint and then wait.
				// Continuous modes (0–2) release themselves after one sleep, while step modes wait
				// for a chart click to set goFlag.
				if(tint1[mode] == 1) phase = 1; else phase = nt%tint1[mode];
				if(phase == 1){
					repaint();
					if(ckb1.isSelected()) dialog.toFront();
					goFlag = 0;
					for(;;){
						if(goFlag == 1) break;
						try{
							Thread.sleep(tint2[mode]);
						} catch (InterruptedException e){}
						if(mode < 3) goFlag = 1;
					}
				}
			}
		} catch(Exception e){}
		// Clearing tim hides the step readout. The labels show the selected day's times, which
		// calcB left in tsta, tend and tmid; calc(j, ts) does not change them.
		tim = 0.;
		labTsv.setText(convT(tsta,1));
		labTev.setText(convT(tend,1));
		labTmv.setText(convT(tmid,1));
		if(mode != 7) setEnable(true);
		runFlag = 0;
		btnCal.setText("再計算");
		repaint();
		if(ckb1.isSelected()) dialog.toFront();
	}

	/**
	 * Runs the tilt search, and calcOpt writes the result into the tilt field so that calc3's
	 * getShadowData uses it. Then the "*" text saved in tfS0 is restored, so the next
	 * recalculation searches again.
	 */
	public void run1() {		// 別スレッドで起動される
		setEnable(false);
		btnCal.setEnabled(false);
		repaint();
		calcOpt();
		calc3();
		runFlag = 0;
		tfSang.setText(tfS0);
		setEnable(true);
		btnCal.setEnabled(true);
		repaint();
	}
	
	public void setBF1(JLabel tf,Color c) {
		tf.setBorder(BorderFactory.createLineBorder(Color.GRAY,1));
		tf.setForeground(c);
	}
	
	public void setBF2(JLabel tf) {
		tf.setBorder(BorderFactory.createLineBorder(Color.RED,2));
	}
	
	public void setBF3(JLabel tf) {
		tf.setBorder(BorderFactory.createLineBorder(Color.BLUE,2));
	}
	
	/**
	 * A JLabel paints its background only when opaque.
	 */
	public void setBGC(JLabel tf,Color c) {
		tf.setOpaque(true);
		tf.setBackground(c);
	}
	
	/**
	 * Cycles through four preset roof and object conditions; the counter advances first, so the
	 * first click gives the second preset. It resets nt and writes the presets into the fields
	 * that later recalculations parse.
	 */
	public void setCond() {
		String[][] a = {{"28.8, 25","7, 4, 6","-1.1, 1, 6","-1.1, -4, 8.75"},
						{"28.8, 25","10, 4, 6"," 10, 10, 0","10, 10, 12"},
						{"28.8, 25",  "7, 4, 6",  "-4, 0, 7",    "-4, -4, 9"},
						{"28.8, 25","7, 4, 6",  "-4, 4, 8",   "-4, -4, 8"}};
		nSha = (nSha+1)%4;
		nt = 0;
		try{
			sang = getShadowData2(a[nSha][0],2);
			sabh = getShadowData2(a[nSha][1],3);
			pp1 = getShadowData2(a[nSha][2],3);
			pp2 = getShadowData2(a[nSha][3],3);
		} catch(Exception e2){}
		tfSang.setText(a[nSha][0]);
		tfSabh.setText(a[nSha][1]);
		tfSP1.setText(a[nSha][2]);
		tfSP2.setText(a[nSha][3]);
	}
  
	/**
	 * When disabling, btnCal is disabled only in step modes (3 and above), so continuous runs keep
	 * their pause button; enabling always enables it.
	 */
	public void setEnable(boolean f) {
		if(k47 < 3) cbPos.setEnabled(f);
		if(param0 < 2) cbM.setEnabled(f);
		if(param0 < 2) cbD.setEnabled(f);
		btnN.setEnabled(f);
		tfSang.setEnabled(f);
		tfSabh.setEnabled(f);
		tfSP1.setEnabled(f);
		tfSP2.setEnabled(f);
		ckb1.setEnabled(f);
		pS.setEnabled(f);
		if(mode >= 3 || f) btnCal.setEnabled(f);
	}
  
	/**
	 * Listeners are detached while the day list changes, since removing, adding and selecting
	 * items would each fire a recalculation. The first 28 days always stay, and days 29 up to the
	 * month's length are re-added. The selected day is clamped, so 31 in January becomes 28 after
	 * switching to February.
	 */
	public void setItemDay() {
		cbD.removeActionListener(alis);
		cbD.removeItemListener(ilis);
		int im0 = Integer.parseInt((String)cbM.getSelectedItem());
		int id0 = Integer.parseInt((String)cbD.getSelectedItem());
		for(int i = cbD.getItemCount()-1; i > 27; i--) cbD.removeItemAt(i);
		for(int i = 28; i < MD[im0-1]; i++) cbD.addItem(""+(i+1));
		if(id0 > MD[im0-1]) id0 = MD[im0-1];
		cbD.setSelectedIndex(id0-1);
		cbD.addActionListener(alis);
		cbD.addItemListener(ilis);
	}
  
	/**
	 * Each line holds record number, site number, name, latitude degrees and tenths of a minute,
	 * longitude likewise, and height in tenths of a metre; 34 and 270 give 34.45°. irecNo maps
	 * record number - 1 back to the list index. ken marks each site whose first three name
	 * characters differ from the previous site's. lat, lon and hei are left at the last site's
	 * values.
	 */
	public void setPos() {
		String stmp0 = "";
		try {
			BufferedReader br;
			if(appletMode == 0){
				File fl = new File("../sunShine2/data/kishouP2.dat");
				FileReader fr = new FileReader(fl);
				br = new BufferedReader(fr);
			}else{
				URL url = new URL(getCodeBase(),"../sunShine2/data/kishouP2.dat");
				InputStreamReader isr = new InputStreamReader(url.openStream());
				br = new BufferedReader(isr);
			}
			for(int k=0; k < NP; k++){
				String s = br.readLine();
				int i1 = s.indexOf(",",0);
				int i2 = s.indexOf(",",i1+1);
				int i3 = s.indexOf(",",i2+1);
				recNo[k] = Integer.parseInt(s.substring(0,i1).trim());
				irecNo[recNo[k]-1] = k;
				posNo[k] = Integer.parseInt(s.substring(i1+1,i2).trim());
				nam[k] = s.substring(i2+1,i3).trim();
				cbPos.addItem(""+(k+1)+":  "+nam[k]);
				String smd = nam[k].substring(0,3);
				if(!smd.equals(stmp0)){  // 都道府県の先頭の地点
					ken[k] = 1;
					stmp0 = smd;
				}
				int i4 = s.indexOf(",",i3+1);
				int i5 = s.indexOf(",",i4+1);
				lat = Integer.parseInt(s.substring(i3+1,i4).trim())+Integer.parseInt(s.substring(i4+1,i5).trim())/600.;
				Lat[k] = lat;
				int i6 = s.indexOf(",",i5+1);
				int i7 = s.indexOf(",",i6+1);
				lon = Integer.parseInt(s.substring(i5+1,i6).trim())+Integer.parseInt(s.substring(i6+1,i7).trim())/600.;
				Lon[k] = lon;
				hei = Integer.parseInt(s.substring(i7+1).trim())/10.;
				Hei[k] = hei;
			}
			br.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}


	
  	/**
  	 * Splits an angle in radians into degree, minute and second strings, rounding seconds with
  	 * carry. A minus sign goes on the degrees only when the angle is negative and not all zero.
  	 */
  	public String[] convAng(double q) {  // 単位　rad
		int[] b = new int[3];
		String[] s = new String[3];
		double q1 = q;
		q = Math.abs(q)*180/Math.PI;
		b[0] = (int)(q);
		b[1] = (int)((q-b[0])*60);
		b[2] = (int)Math.round(((q-b[0])*60-b[1])*60);
		if(b[2]==60){ b[2]=0; b[1]++; };
		if(b[1]==60){ b[1]=0; b[0]++; };
		for(int k=0; k<3; k++) s[k] = ""+b[k];
		if(b[0]+b[1]+b[2]>0 && q1<0) s[0] = "-"+s[0];
		return s;
	}
	
	/**
	 * Maps longitude q1 and latitude q2 (radians) to map pixels. The image corners m1..m4 mark the
	 * lon1–lon2 × lat1–lat2 box, which is narrower at the top, so x is interpolated between the
	 * west and east edges at the given latitude. Example at image scale: 137.5°E, 37.5°N gives t
	 * 0.5 and y 248.5, with edges at 52.5 and 402.5, so x is 227.5. Returns {0, 0} until the map
	 * image size is known.
	 */
	public int[] convAtoS1(double q1,double q2) {  // ans tc,fc --> sc
		int[] sc = new int[2];
		if((pgw*pgh)==0) return sc;
		double x1 = dw+m1x*w0/pgw;
		double y1 = m1y*h0/pgh;
		double x2 = dw+m2x*w0/pgw;
		double x3 = dw+m3x*w0/pgw;
		double y3 = m3y*h0/pgh;
		double x4 = dw+m4x*w0/pgw;
		if(mapN == 1){
		}else{
			double t = (q2*180/Math.PI-lat1)/(lat2-lat1);								// q2: fc, y
			sc[1] = (int)(y1-(y1-y3)*t);
			double x5 = x1+(x4-x1)*t;												// 西端のx座標
			double x6 = x2+(x3-x2)*t;												// 東端のx座標
			t = (q1*180/Math.PI-lon1)/(lon2-lon1);									// q1: tc, x
   			sc[0] = (int)(x5+(x6-x5)*t);
		}
		return sc;
	}
	
	/**
	 * Inverse of convAtoS1. Latitude is linear in y between the bottom and top edges, and
	 * longitude is linear between the west and east edges interpolated at that y.
	 */
	public double[] convS1toA(int[] sc) {  // sc --> ans tc,fc
		double[] ans = new double[2];
		if((pgw*pgh)==0) return ans;
		double x1 = dw+m1x*w0/pgw;
		double y1 = m1y*h0/pgh;
		double x2 = dw+m2x*w0/pgw;
		double x3 = dw+m3x*w0/pgw;
		double y3 = m3y*h0/pgh;
		double x4 = dw+m4x*w0/pgw;
		if(mapN == 1){
		}else{
			ans[1] = (lat1+(lat2-lat1)*(sc[1]-y1)/(y3-y1))*Math.PI/180;		// sc[1], y
			double t = (sc[1]-y1)/(y3-y1);
			double x5 = x1+(x4-x1)*t;												// 西端のx座標
			double x6 = x2+(x3-x2)*t;												// 東端のx座標
			t = (sc[0]-x5)/(x6-x5);													// sc[0], x
			ans[0] = (lon1+(lon2-lon1)*t)*Math.PI/180;
		}
		return ans;
	}
	
	/**
	 * Clears the bottom strip of the map, then, unless ans is null, writes longitude θ and
	 * latitude φ in degrees, minutes and seconds.
	 */
	public void drawCLL(Graphics g,double[] ans) {
		String[] s = new String[3];
		g.setColor(Color.WHITE);		g.fillRect(2,h-15,w-5,13);
		if(ans == null) return;
		g.setColor(Color.BLUE);
		s = convAng(ans[0]);
		g.drawString("θ="+s[0]+"°"+s[1]+"'"+s[2]+"\"",w/10,h-3);
		s = convAng(ans[1]);
		g.drawString("φ="+s[0]+"°"+s[1]+"'"+s[2]+"\"",w/2,h-3);
	}

	/**
	 * Mouse moves show the coordinates under the pointer. A press in the top-left box toggles the
	 * reduced map, shifted and shrunk by a quarter of the panel size. Otherwise, when no run is
	 * active, the nearest visible site by squared degree difference (limit 10⁴) is selected, which
	 * recalculates through the item event if it differs from the current site. In custom-point
	 * mode the point itself becomes the site, at height 0.
	 */
	public void mouseP(MouseEvent e,int n) {  // n=0: moved, 1: pressed
		int xx = e.getX();
		int yy = e.getY();
		int[] xy = {xx,yy};
		double[] ans = convS1toA(xy);
		if(n == 0){
			Graphics g = pS.getGraphics();
			if(xx > 1 && xx < w-2 && yy > 1 && yy < h-2){
				drawCLL(g,ans);
			}else{
	  			drawCLL(g,null);
			}
			g.dispose();
      	}else{
			if(xx < w/10 && yy < h/20){  // スクリーン変更
				optF = 1-optF;
				if(optF == 0){
					dw=dh=0;
				}else{
					dw=w/4;
					dh=h/4;
				}
				repaint();
				return;
			}
			if(runFlag != 0) return;
			tc = ans[0];
			fc = ans[1];
			double tc0 = tc*180.0/Math.PI;
			double fc0 = fc*180.0/Math.PI;
			double t = 1e4;
			int i0 = 0;
			if(k47 < 3){
				for(int k=0; k < NP; k++){
					if((k47 != 1 || posNo[k]/1000 == 47) && (k47 != 2 || ken[k] != 0)){
						double tt = (Lon[k]-tc0)*(Lon[k]-tc0)+(Lat[k]-fc0)*(Lat[k]-fc0);
						if(tt < t){
							t = tt;
							i0 = k;
						}
					}
				}
				cbPos.setSelectedIndex(i0);
			}
			else{
				lon = tc0;
				lat = fc0;
				hei = 0;
				btnCalc();
			}
			for(int k=0; k<2; k++) sc[k] = xy[k];
			repaint();
      	}
	}

	/**
	 * Loads the map image once. pgw and pgh stay 0 when loading fails, which makes the coordinate
	 * conversions return zeros.
	 */
	public void setInit() {				// 地図画像の読み込み
		startFlag = 1;
		try {
			if(appletMode == 1) imgJ = ImageIO.read( new URL( getDocumentBase(), "img/map_japan1a.gif"));
			else                imgJ = ImageIO.read(new File("../../img/map_japan1a.gif"));
			img = imgJ;
			if(img == null) return;
			pgw = img.getWidth(this);
			pgh = img.getHeight(this);
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Non-modal window for the panel's incidence over the day. It shows curves for the reference
	 * days and the selected day, the cumulative irradiance, the shaded intervals, and labels for
	 * the start, end and total. Its panel reads the outer object's shared arrays each time it
	 * paints.
	 */
	class MyDialogG extends JDialog {
		JPanel p1 = new JPanel();
		JPanel p2 = new JPanel();
		JLabel[] labh = new JLabel[3];
		JLabel[] labv = new JLabel[3];
		JCheckBox cka = new JCheckBox("日射量累積曲線",true);
		JCheckBox cks = new JCheckBox("影の時間帯表示",true);
		String[] strh = {"日射開始","日射終了","総日射量 (桝数)"};
		int w,h;
		int x0,y0,dx,dy;

		public MyDialogG() {
			super(jfr,"日の日射量（パネル入射角）",false);
			setSize(500,350);
			setLocationRelativeTo(pf);
			setLayout(new BorderLayout());
			toFront();
			p1 = new JPanel() {
				public void paint(Graphics g) {
					super.paint(g);
					w = getWidth();		h = getHeight();
					dx = w/10;			dy = h/10;
					x0 = dx;			y0 = h-dy;
					String s = "";
					if(k47 < 3){
						String s0 = (String)cbPos.getSelectedItem();
						s = s0.substring(s0.indexOf(" ")+1)+"： ";
					}
					setTitle(s+ixM+"月"+ixD+"日の日射量（パネル入射角）");
					paint1(g);
				}
			};
			add(p1);
			
			p2.setLayout(new GridLayout(2,4));
			for(int k=0; k<3; k++){
				labh[k] = new JLabel(strh[k],JLabel.CENTER);
				p2.add(labh[k]);		setBF1(labh[k],Color.BLACK);
			}
			p2.add(cka);		cka.setBackground(colB1);
			for(int k=0; k<3; k++){
				labv[k] = new JLabel("",JLabel.CENTER);
				p2.add(labv[k]);		setBF1(labv[k],Color.BLUE);
			}
			p2.add(cks);		cks.setBackground(Color.GRAY);
			add(p2,"South");
			
	        ActionListener alisg = new ActionListener() {
			    public void actionPerformed(ActionEvent e) { repaint(); }
			};
			cka.addActionListener(alisg);
			cks.addActionListener(alisg);
			p2.setBorder(border1);
			setVisible(true);
		}
	
		/**
		 * The time axis spans 3–21 h, and sample k is drawn at (k+10)/(NT+20) of the width, so
		 * 4:00 sits one hour right of the left edge. Once the run is complete (nt equals NT),
		 * calcSun recomputes the selected day. The shaded steps and the cumulative curve,
		 * normalised to the day's total, are then drawn.
		 */
		public void paint1(Graphics g) {
			int x1=0,y1=0;
			for(int k=3; k<=21; k++) {  // 時刻
				x1=dx+(w-2*dx)*(k-3)/18;
				g.setColor(new Color(0xcccccc));
				if(k%6 == 0) g.setColor(Color.GRAY);
				g.drawLine(x1,y0+2,x1,dy);
				
				if(k>3 && k<=20){
					g.setColor(Color.BLACK);
					g.drawLine(x1,y0+2,x1,y0);
					g.drawString(""+k,x1-5,h-dy/2);
				}
			}
			for(int k=0; k<=10; k++) {			 // 日射量
				y1=y0-(h-2*dy)*k/10;
				g.setColor(new Color(0xcccccc));
				if(k%5 == 0) g.setColor(Color.GRAY);
				g.drawLine(x0,y1,w-dx,y1);
				g.setColor(Color.BLACK);
				g.drawString(df1.format(k/10.),dx/2,y1+5);
			}
			
			for(int k=0; k<=90; k+=5) {				  // 入射角
				 y1=y0-(int)((h-2*dy)*Math.cos(k*Math.PI/180)+0.5);
				g.setColor(Color.GRAY);
				if(k%10 == 0){
					g.setColor(Color.BLACK);
					g.drawString(k+" °",w-dx+10,y1+5);
				}
			 	g.drawLine(w-dx,y1,w-dx+3,y1);
			}
			if(nt == NT){
				calcSun(aa3);
				if(cks.isSelected()){
					g.setColor(Color.GRAY);
					for(int k=0; k<NT; k++){
						if(sha[k] == 1){
							x1=dx+(w-2*dx)*(k+10)/(NT+20);
							int x2=dx+(w-2*dx)*(k+11)/(NT+20);
							// A shaded bar spans one step, or narrows to a line when the next step
							// is unshaded.
							if(k<NT-1 && sha[k+1]==0) x2 = x1;
							g.fillRect(x1,dy,x2-x1+1,h-2*dy);
						}
					}
				}
				if(cka.isSelected()){
					g.setColor(Color.PINK);
					for(int k=0; k<NT; k++){			  // 積算日射量
						int x2=dx+(w-2*dx)*(k+10)/(NT+20);
						int y2=y0-(int)((h-2*dy)*ss[k]/sunS+0.5);
						if(k>0){
							// A drop in the running total ends the curve.
							if(ss[k]<ss[k-1]) break;
							g.drawLine(x1,y1,x2,y2);
						}
						x1=x2;
						y1=y2;
						if(appletMode==0 && k%10 == 0) System.out.println(df1.format(ss[k]/sunS*100));
					}
				}
			}

			g.setClip(dx,dy,w-2*dx,h-2*dy);
			paint1sub(g,0,aa0,NT,c[0],6.0,"冬至");
			paint1sub(g,1,aa1,NT,c[1],7.0,"春分");
			paint1sub(g,2,aa2,NT,c[2],8.0,"夏至");
			paint1sub(g,4,aa4,NT,Color.ORANGE,9.0,"秋分");
			paint1sub(g,3,aa3,nt,c[3],5.0,""+ixM+"/"+ixD);
			g.setClip(null);
			labv[0].setText(convT(tstaS,1));
			labv[1].setText(convT(tendS,1));
			// The total sunS is shown multiplied by 10.
			labv[2].setText(df2.format(sunS*10));
			g.setColor(Color.BLACK);
			g.drawRect(dx,dy,w-2*dx,h-2*dy);			// キャンバスの枠
			g.drawString("時",w/2,h-2);
			g.drawString("日射強度 = cos(入射角)",dx/3,dy/2);
			g.drawString("ﾊﾟﾈﾙ入射角",w-dx*3/2,dy/2);
	   }
 
		/**
		 * Plots the incidence cosine over one day, set to 0 outside the sunrise and sunset held in
		 * slot n. The edges are drawn as vertical lines at the interpolated sunrise and sunset;
		 * sunrise 6.0 puts the line at (20+10)/181 of the plotting width. ka0 records the step
		 * with the highest value, printed as hour:minute in window mode, so step 80 gives "12:0".
		 */
		public void paint1sub(Graphics g,int n,double[][] a,int num,Color c,double tt,String s) {
			int x1=0,y1=0,x2=0,y2=0;
			double kt=0,ss0=0;
			double tsta1 = ttsta[n],tend1 = ttend[n];
			double cc0;
			int cc1;
			double sa0 = 0.;
			int ka0 = 0;
			int xsta=dx+(int)((w-2*dx)*((tsta1-4)*10+10)/(NT+20));
			int xend=dx+(int)((w-2*dx)*((tend1-4)*10+10)/(NT+20));
			g.setColor(c);
			for(int k=0; k < num; k++){
				double ha,az,vx,vy,vz,ad,ah;
				ha = a[k][0]*Math.PI/180;
				az = (180-a[k][1]+sang[1])*Math.PI/180;
				vx = Math.cos(ha)*Math.sin(az);
				vy =-Math.cos(ha)*Math.cos(az);
				vz =-Math.sin(ha);
				ad = ah = -(aal*vx+aam*vy+aan*vz);
				kt = 4+k*0.1;
				cc0 = ah;
				if(kt <= tsta1 || kt >= tend1) ad = 0;  // 日の出前、日の入後は0
				if(ad > sa0){
					sa0 = ad;
					ka0 = k;
				}
				x1=dx+(w-2*dx)*(k+10)/(NT+20);
				y1=y0-(int)((h-2*dy)*ad+0.5);
				if(kt-0.1<=tsta1 && kt>tsta1){  // 開始点
					// Value at sunrise, interpolated between the previous and the current sample.
					cc1=y0-(int)((h-2*dy)*(cc0-(cc0-ss0)*(kt-tsta1)/0.1)+0.5);  // tstaでの値を補間
					g.drawLine(xsta,y0,xsta,cc1);
					g.drawLine(xsta,cc1,x1,y1);
				}else if(kt-0.1<=tend1 && kt>tend1){  // 終了点
					cc1=y0-(int)((h-2*dy)*(cc0-(cc0-ss0)*(kt-tend1)/0.1)+0.5);  // tendでの値を補間
					g.drawLine(x2,y2,xend,cc1);
					g.drawLine(xend,cc1,xend,y0);
					y1=y0;
				}else{
					x1=dx+(w-2*dx)*(k+10)/(NT+20);
					y1=y0-(int)((h-2*dy)*ad+0.5);
					if(k>0) g.drawLine(x2,y2,x1,y1);
				}
				x2=x1;
				y2=y1;
				ss0 = cc0;
			}
			if(n == 3){
				g.fillOval(xsta-3,y0-3,7,7);
				g.fillOval(xend-3,y0-3,7,7);
			}
			int x3 = dx+(w-2*dx)*15/18;
			int x4 = dx+(w-2*dx)*16/18;
			int y3 = y0-(int)((h-2*dy)*tt/10);
			g.setColor(c);
			g.drawLine(x3+5,y3-5,x4,y3-5);
			g.drawString(s,x4+5,y3);
			if(appletMode==0) g.drawString((4+ka0/10)+":"+ka0%10*6,x3,y3-5);
		}
	}
}
