// Stand-in for the engine's logger wrapper: what is logged through it goes to the wrapped logger,
// since a Logger made by its own constructor has no repository to log to.
package com.mediakind.neptune.common.log;

import org.apache.log4j.Logger;

public class TitleWoContextLogger extends Logger {

	private final Logger logger;

	public TitleWoContextLogger(Logger logger) {
		super(logger.getName());
		this.logger = logger;
	}

	@Override
	public void debug(Object message) {
		logger.debug(message);
	}

	@Override
	public void info(Object message) {
		logger.info(message);
	}

	@Override
	public void error(Object message) {
		logger.error(message);
	}

	@Override
	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
