// Stand-in for the workflow engine's part in running a job: creates the dispatcher with an
// HTTPDevice for the service URL, sends it the request file's workflow message and prints the
// answer. A DispatcherException goes to stderr with exit code 1.
// Usage: standin.Runner <dispatcher class> <service URL> <request file>
package standin;

import com.tandbergtv.workflow.adaptor.conf.IDispatcherConfiguration;
import com.tandbergtv.workflow.adaptor.dispatcher.AbstractDispatcher;
import com.tandbergtv.workflow.adaptor.dispatcher.DispatcherException;
import com.tandbergtv.workflow.comm.HTTPDevice;
import com.tandbergtv.workflow.comm.IDestination;
import com.tandbergtv.workflow.message.HTTPMessage;
import com.tandbergtv.workflow.message.HTTPPayload;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Runner {

	public static void main(String[] args) throws Exception {
		AbstractDispatcher dispatcher = (AbstractDispatcher) Class.forName(args[0])
				.getConstructor(IDispatcherConfiguration.class, IDestination.class)
				.newInstance(null, new HTTPDevice(args[1]));
		String request = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
		try {
			System.out.println(dispatcher.send(new HTTPMessage(new HTTPPayload(request))).getPayload().getContent());
		} catch (DispatcherException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
