/*
 * Drives APIServer.doGet three times against a mocked request and response. It checks that the
 * first two calls are rejected with status 400, and that the third writes a JSON greeting. It also
 * checks the playbook invocation recorded in ansible-playbook.record.
 */
package bin.sdsapi;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class APIServerTest {

    @Test
    public void runsPlaybookAndAnswersJson() throws Exception {
        Path record = Paths.get("ansible-playbook.record");
        // Removing any earlier record means the final assertion sees only what this run wrote.
        Files.deleteIfExists(record);
        HttpServletRequest req = mock(HttpServletRequest.class);
        HttpServletResponse resp = mock(HttpServletResponse.class);
        // Mockito returns these stubbed values one per call in order, then keeps repeating the
        // last one, so the three doGet calls see different inputs.
        when(req.getPathInfo()).thenReturn("/../deploy", "/web/deploy");
        when(req.getParameter("requestData")).thenReturn("web1,admin",
                "web1 become=yes,admin", "web1,admin");
        StringWriter body = new StringWriter();
        when(resp.getWriter()).thenReturn(new PrintWriter(body));

        new APIServer().doGet(req, resp);
        new APIServer().doGet(req, resp);
        // Both earlier calls must have been refused before the third request is allowed to
        // succeed.
        verify(resp, times(2)).sendError(400);
        new APIServer().doGet(req, resp);

        verify(resp).setContentType("application/json");
        assertEquals("{\"message\": \"Hello from API server!\"}", body.toString().trim());
        // The path info /web/deploy becomes deploy.yml under the playbook directory, and
        // "web1,admin" becomes host=web1 user=admin, with one argument per line.
        assertEquals("/home/ansible/ansible-playbooks/web/deploy.yml\n--extra-vars\nhost=web1 user=admin\n",
                new String(Files.readAllBytes(record)));
    }
}
