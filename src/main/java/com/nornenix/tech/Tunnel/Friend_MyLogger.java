package com.nornenix.tech.Tunnel;

import android.util.Log;

import opt.log.LogData;
import opt.log.OmLogger;

/**
 * Routes log levels to Android Log. The thread name is prefixed to the message without a
 * separator.
 */
public class Friend_MyLogger extends OmLogger {

	
	@Override
	protected void info(LogData ld) {		
		Log.i((String)ld.tag,ld.threadName+ld.str);
	}

	@Override
	protected void debug(LogData ld) {
		// Only debug passes the exception on.
		if(ld.ex!=null)
			Log.d((String)ld.tag,ld.threadName+ld.str,ld.ex);
		else
			Log.d((String)ld.tag,ld.threadName+ld.str);
	}

	@Override
	protected void trace(LogData ld) {
		Log.v((String)ld.tag,ld.threadName+ld.str);
	}

	@Override
	protected void warn(LogData ld) {
		Log.w((String)ld.tag,ld.threadName+ld.str);
	}

	@Override
	protected void error(LogData ld) {
		Log.e((String)ld.tag,ld.threadName+ld.str);
	}
	
	@Override
	protected void fatal(LogData ld) {
		// Android has no fatal level here, so fatal logs as error.
		Log.e((String)ld.tag,ld.threadName+ld.str);
	}
}
