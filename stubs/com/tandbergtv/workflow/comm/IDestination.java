// Stand-in for the workflow engine's destination of a dispatcher.
package com.tandbergtv.workflow.comm;

public interface IDestination {
}
