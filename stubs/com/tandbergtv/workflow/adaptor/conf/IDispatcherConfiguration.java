// Stand-in for the workflow engine's dispatcher configuration; the plug-in reads nothing of it.
package com.tandbergtv.workflow.adaptor.conf;

public interface IDispatcherConfiguration {
}
