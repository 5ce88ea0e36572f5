/*
 * Runs on the GL thread and drives a native star view. Each frame first polls native
 * initialisation, then sets canDraw and broadcasts an init-done action, and after that draws. Once
 * drawing, each frame applies the manual turn requested through the public flag fields, then
 * optionally nudges the view toward a target heading and altitude, and finally draws with the
 * milliseconds elapsed since the last frame. Outside code sets the flags and turnCount; this class
 * only counts turnCount down.
 */
package net.telrozo.star;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 3D图形绘制模块
 * 处理视角的转动以及向指定方位的自动校准
 */
class StarRenderer implements GLSurfaceView.Renderer 
{
	/**
	 * Stays false until a frame has seen initDone; onSurfaceCreated clears it again so a recreated
	 * surface waits for native init once more.
	 */
	public boolean canDraw;
	public boolean initDone;
	private double moveFov;
	private final Context rendererContext;
	// 用来计算两帧之间的时间间隔
    private long thisTick;  
    private long lastTick;
    public double turnUpFlag;  // 向上转动的速度系数，0为不转
    public double turnDownFlag;  // 同上
    public double turnLeftFlag;
    public double turnRightFlag;
    /**
     * Selects the multiplier tier per frame: above 10 gives 4x, 6 to 10 gives 2x, 1 to 5 gives 1x.
     * Starting at 12, that is two 4x frames, five 2x frames and five 1x frames, then no turning.
     */
    public int turnCount;  // 剩余转动帧数（越大转得越快）
    public boolean isHeadingWork;
    /**
     * Compared with the heading derived from the view vector, in radians; theAltPoint is passed to
     * asin, so it must lie in [-1, 1] or every altitude comparison is false and no vertical turn
     * happens.
     */
    public float theHeadingPoint;
    public float theAltPoint;
    
    //本地方法
    private static native double[] nativeGetVision();
	private static native boolean nativeIsInitDone();    
	private static native void nativeGLInit();
    private static native void nativeGLDraw(int theDeltaTick);
    
    // constructor
    public StarRenderer(Context theRendererContext)
    {
    	rendererContext = theRendererContext;
    	turnUpFlag = 0;
    	turnDownFlag = 0;
    	turnLeftFlag = 0;
    	turnRightFlag = 0;
    	turnCount = 0;
    	isHeadingWork = false;
    	theHeadingPoint = 0.0f;
    	theAltPoint = 0.0f;
    }
    
    /**
     * GLSurfaceView建立时候调用
     */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
		// Resetting here makes the first deltaTick count from surface creation rather than from a
		// stale earlier frame.
		lastTick = SystemClock.elapsedRealtime();
		initDone = false;
		canDraw = false;
		//初始化数据
		nativeGLInit();
    }

	/**
	 * GLSurfaceView尺寸改变时调用
	 */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
    	
    }

    /**
     * 开始绘制
     */
    @Override
    public void onDrawFrame(GL10 gl)
    {
    	if (canDraw)
    	{
    		// turnCount越大，每帧转动的幅度越大
    		if (turnCount > 10)
    		{
	    	    // The step is proportional to the current field of view, so a narrower fov gives a
	    	    // smaller turn for the same flag; left takes precedence over right when both are
	    	    // set.
	    	    moveFov = StarGLSurfaceView.nativeGetFov();
	    	    // 先左右后上下
	    		if (turnLeftFlag > 0)
	    		{
	    			StarGLSurfaceView.nativeTurnLeft(turnLeftFlag * 4 * moveFov);
	    		}
	    		else if(turnRightFlag > 0)
	    		{
	    			StarGLSurfaceView.nativeTurnRight(turnRightFlag * 4 * moveFov);
	    		}
	    		
	    		// Checked independently of left/right, so one frame can turn diagonally; up takes
	    		// precedence over down.
	    		if (turnUpFlag > 0)
	    		{
	    			StarGLSurfaceView.nativeTurnUp(turnUpFlag * 4 * moveFov);
	    		}
	    		else if(turnDownFlag > 0)
	    		{
	    			StarGLSurfaceView.nativeTurnDown(turnDownFlag * 4 * moveFov);
	    		}
	    		turnCount--;
    		}
    		else if (turnCount > 5)
    		{
    			
				moveFov = StarGLSurfaceView.nativeGetFov();
			    // 先左右后上下
				if (turnLeftFlag > 0)
				{
					StarGLSurfaceView.nativeTurnLeft(turnLeftFlag * 2 * moveFov);
				}
				else if(turnRightFlag > 0)
				{
					StarGLSurfaceView.nativeTurnRight(turnRightFlag * 2 * moveFov);
				}
				
				if (turnUpFlag > 0)
				{
					StarGLSurfaceView.nativeTurnUp(turnUpFlag * 2 * moveFov);
				}
				else if(turnDownFlag > 0)
				{
					StarGLSurfaceView.nativeTurnDown(turnDownFlag * 2 * moveFov);
				}
				turnCount--;
    		}
    		else if (turnCount > 0)
    		{
    			
				moveFov = StarGLSurfaceView.nativeGetFov();
			    // 先左右后上下
				if (turnLeftFlag > 0)
				{
					StarGLSurfaceView.nativeTurnLeft(turnLeftFlag * moveFov);
				}
				else if(turnRightFlag > 0)
				{
					StarGLSurfaceView.nativeTurnRight(turnRightFlag * moveFov);
				}
				
				if (turnUpFlag > 0)
				{
					StarGLSurfaceView.nativeTurnUp(turnUpFlag * moveFov);
				}
				else if(turnDownFlag > 0)
				{
					StarGLSurfaceView.nativeTurnDown(turnDownFlag * moveFov);
				}
				turnCount--;
    		}
    		
    		if (isHeadingWork)
    		{
    			// 逐步把视线转向指定的方位和高度
    			double[] thisVision = nativeGetVision();
    			// 为了防止除0的错误，纠正一下
    			if (thisVision[1]==0)
    			{
    				// Keeps the division finite; the heading then takes the positive-y branch.
    				thisVision[1] = 0.000001;
    			}
    			// 由视线向量计算当前的方位角
    			float thisHeadingPoint = (float) Math.atan(thisVision[0]/thisVision[1]);
    			if (thisVision[1] < 0)
    			{
    				thisHeadingPoint = (float) (thisHeadingPoint - Math.PI);
    			}
    			thisHeadingPoint = (float) (thisHeadingPoint + Math.PI/2);
    			// Wraps into [-π, π] so the shorter way is taken: current 3.0, target -3.0 gives
    			// 6.0, wrapped to about -0.283, which turns right by 400.
    			float theDeltaPoint = thisHeadingPoint - theHeadingPoint;
    			if (theDeltaPoint > Math.PI)
    			{
    				theDeltaPoint = (float) (theDeltaPoint - 2*Math.PI);
    			}
    			else if (theDeltaPoint < -Math.PI)
    			{
    				theDeltaPoint = (float) (theDeltaPoint + 2*Math.PI);
    			}
    			// Step sizes shrink with |delta|: 2000, 1000, 400, 100, 20, 4, 1. Below 0.00001
    			// nothing moves. A positive delta means the current heading exceeds the target and
    			// turns left. This class never clears isHeadingWork, so the correction repeats
    			// every frame while it stays set.
    			if (theDeltaPoint > 90*Math.PI/180)
				{
					StarGLSurfaceView.nativeTurnLeft(2000);
				}
				else if (theDeltaPoint < -90*Math.PI/180)
				{
					StarGLSurfaceView.nativeTurnRight(2000);
				}
    			else if (theDeltaPoint > 0.3)
    			{
    				StarGLSurfaceView.nativeTurnLeft(1000);
    			}
    			else if (theDeltaPoint < -0.3)
    			{
    				StarGLSurfaceView.nativeTurnRight(1000);
    			}
    			else if (theDeltaPoint > 0.06)
				{
					StarGLSurfaceView.nativeTurnLeft(400);
				}
				else if (theDeltaPoint < -0.06)
				{
					StarGLSurfaceView.nativeTurnRight(400);
				}
    			else if (theDeltaPoint > 0.01)
				{
					StarGLSurfaceView.nativeTurnLeft(100);
				}
				else if (theDeltaPoint < -0.01)
				{
					StarGLSurfaceView.nativeTurnRight(100);
				}
    			else if (theDeltaPoint > 0.001)
				{
					StarGLSurfaceView.nativeTurnLeft(20);
				}
				else if (theDeltaPoint < -0.001)
				{
					StarGLSurfaceView.nativeTurnRight(20);
				}
    			else if (theDeltaPoint > 0.0001)
				{
					StarGLSurfaceView.nativeTurnLeft(4);
				}
				else if (theDeltaPoint < -0.0001)
				{
					StarGLSurfaceView.nativeTurnRight(4);
				}
    			else if (theDeltaPoint > 0.00001)
				{
					StarGLSurfaceView.nativeTurnLeft(1);
				}
				else if (theDeltaPoint < -0.00001)
				{
					StarGLSurfaceView.nativeTurnRight(1);
				}
    			
    			// Compares angles from the z components; positive means the target is higher and
    			// turns up with steps 1000, 500, 200, 50, 10, 2, with no vertical turn within
    			// 0.001.
    			float theDeltaAltPoint = (float) (Math.asin(theAltPoint) - Math.asin(thisVision[2]));
    			if (theDeltaAltPoint > 0.5)
    			{
    				StarGLSurfaceView.nativeTurnUp(1000);
    			}
    			else if (theDeltaAltPoint < -0.5)
    			{
    				StarGLSurfaceView.nativeTurnDown(1000);
    			}
    			else if (theDeltaAltPoint > 0.15)
    			{
    				StarGLSurfaceView.nativeTurnUp(500);
    			}
    			else if (theDeltaAltPoint < -0.15)
    			{
    				StarGLSurfaceView.nativeTurnDown(500);
    			}
    			else if (theDeltaAltPoint > 0.05)
				{
					StarGLSurfaceView.nativeTurnUp(200);
				}
				else if (theDeltaAltPoint < -0.05)
				{
					StarGLSurfaceView.nativeTurnDown(200);
				}
    			else if (theDeltaAltPoint > 0.02)
				{
					StarGLSurfaceView.nativeTurnUp(50);
				}
				else if (theDeltaAltPoint < -0.02)
				{
					StarGLSurfaceView.nativeTurnDown(50);
				}
    			else if (theDeltaAltPoint > 0.005)
				{
					StarGLSurfaceView.nativeTurnUp(10);
				}
				else if (theDeltaAltPoint < -0.005)
				{
					StarGLSurfaceView.nativeTurnDown(10);
				}
    			else if (theDeltaAltPoint > 0.001)
				{
					StarGLSurfaceView.nativeTurnUp(2);
				}
				else if (theDeltaAltPoint < -0.001)
				{
					StarGLSurfaceView.nativeTurnDown(2);
				}
    		}
    		
    		// 先计算deltaTick，需要先取当前时间（tick计数）并减去上次tick计数
        	thisTick = SystemClock.elapsedRealtime();
    		// Milliseconds since the previous drawn frame; lastTick is updated only after the draw
    		// so the next frame measures from this one.
    		int deltaTick = (int) (thisTick - lastTick);
    		nativeGLDraw(deltaTick);    		
    		lastTick = thisTick;
    	}
    	else if (initDone)
    	{
    		// Set before broadcasting so the broadcast is sent once per initialisation; this frame
    		// itself draws nothing.
    		canDraw = true;
    		// 使用Intent传递消息
    		Intent intentInitDone = new Intent("net.telrozo.star.broadcast.action.initdone");
    		rendererContext.sendBroadcast(intentInitDone);
    	}
    	else
    	{
    		// Only records the result; the broadcast happens on the following frame, so at least
    		// two frames pass before drawing starts.
    		if (nativeIsInitDone())
    		{
    			initDone = true;
    		}
    	}
    }
}
