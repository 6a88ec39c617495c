/*
 * Runs begin, then calls cycle repeatedly while the flag that start sets stays true, then runs
 * end. An exception from cycle is printed and the loop carries on.
 */
package com.taltavel.lmtpdecorder.help;

//添加线程结束回调、线程开始回调、线程循环回调
public class CycleThread extends Thread {
	// 运行标志
	private volatile boolean isCancel = false;

	@Override
	public final void run() {
		begin();
		while (isCancel) {
			try {
				cycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		end();
	}

	@Override
	public synchronized void start() {
		isCancel = true;
		super.start();
	};

	/**
	 * 异常终止该线程
	 */
	public void cancel() {
		// A thread that was never started is left alone.
		if (!isCancel) { // 未被开启时
			return;
		}
		isCancel = false;
		interrupt();
	}

	/** 线程循环开始前被回调 */
	public void begin() {

	}

	/** 线程内循环回调一次 */
	public void cycle() {

	}

	/**
	 * 线程结束回调 ，该方法可被cancel()打断
	 */
	public void end() {

	}
}
