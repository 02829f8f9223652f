/*
 * Fills each record's message with its parameters, then lays out the line through
 * LoggerUtil.defaultLogFormatter.
 */
package com.calvodex.meagent.logging;

import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class MEAgentLogFormatter extends SimpleFormatter {
	@Override
	public synchronized String format(LogRecord record) 
	{
		String message = formatMessage(record);
		return LoggerUtil.defaultLogFormatter(record,message);
	}
}
