// Stand-in for the workflow engine's dispatcher base: the engine creates a dispatcher with its
// configuration and destination, then calls send().
package com.tandbergtv.workflow.adaptor.dispatcher;

import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.IMessage;

public abstract class AbstractDispatcher {

	private final IDestination destination;

	public AbstractDispatcher(IDispatcherConfiguration conf, IDestination destination) {
		this.destination = destination;
	}

	public IDestination getDestination() {
		return destination;
	}

	public abstract IMessage send(IMessage message) throws DispatcherException;
}
