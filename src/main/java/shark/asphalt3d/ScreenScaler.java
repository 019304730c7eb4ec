package shark.asphalt3d;

// Scales coordinates from a 128x160 layout to the target screen size, caching the results.
public class ScreenScaler {
	
	static int screenWidth = 176;
	static int screenHeight = 220;
	static int[] arrx;
	static int[] arry;
	static boolean done = false;
	ScreenScaler(){
		if (done){
			return;
		}
		// 129 and 161 entries so both layout edges, 128 and 160, are cached.
		arrx = new int[129];
		arry = new int[161];
		for (int i=0; i <= 128; i++){
			arrx[i] = convertx(i);
		}
		for (int i=0; i <= 160; i++){
			arry[i] = converty(i);
		}
		done = true;
	}
	
	public static int scaleX(int xval){
		// Values outside the table are computed directly instead of indexed.
		if (xval < 0 || xval > 128){
			System.out.println("xval: " + xval);
			return convertx(xval);
		}
		if (!done){
			return convertx(xval);
		}
		return arrx[xval];
	}
	public static int scaleY(int yval){
		if (yval < 0 || yval > 160){
			System.out.println("yval: " + yval);
			return converty(yval);
		}
		if (!done){
			return converty(yval);
		}
		return arry[yval];
	}
	
	public static int convertx(int xval){
		// Rounds to the nearest pixel, so 3*176/128 = 4.125 gives 4 and 127 gives 175.
		return round(xval*screenWidth/128.0);
	}
	public static int converty(int yval){
		return round(yval*screenHeight/160.0);
	}
	public static int round(double d) {
	    int i = (int)d;
	    return d-i>=.5? i+1 : i;
	}
}
