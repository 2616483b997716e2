/*
 * Runs an ansible-playbook chosen from the URL path for any GET request, passing host and user
 * taken from the requestData parameter. doGet hands both to processRequest, which builds the
 * command, returns null for rejected input, runs the process, waits, then returns a fixed JSON
 * message; doGet answers null with HTTP 400 and writes anything else as application/json.
 */
package bin.sdsapi;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/*")
public class APIServer extends HttpServlet {

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // 요청 URL 파싱
        String pathInfo = req.getPathInfo();

        // 요청 데이터 파싱
        String requestData = req.getParameter("requestData");

        // API 요청 처리
        String responseData = processRequest(pathInfo, requestData);
        if (responseData == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // 응답 데이터 설정
        resp.setContentType("application/json");
        PrintWriter out = resp.getWriter();
        out.println(responseData);
    }

    private String processRequest(String pathInfo, String requestData) {
        // 요청 URL 및 요청 데이터를 추출
        String[] pathInfoArray = pathInfo.split("/");
        // Splitting on "/" leaves an empty first element, so "/web/deploy" gives directory "web"
        // and playbook "deploy"; requestData "h1,alice" gives host h1 and user alice, and any
        // fields after the second are ignored.
        String playbookDir = pathInfoArray[1];
        String playbook = pathInfoArray[2];
        String[] requestDataArray = requestData.split(",");
        String host = requestDataArray[0];
        String user = requestDataArray[1];

        // 각 인자를 따로 전달하여 --extra-vars 값이 하나의 인자로 유지되도록 함
        String extraVars = "host=" + host + " user=" + user;
        String[] command = {
                "ansible-playbook",
                "/home/ansible/ansible-playbooks/" + playbookDir + "/" + playbook + ".yml",
                "--extra-vars",
                extraVars
        };
        // \S* forbids whitespace in host and user, so "h 1,alice" fails the match and the client
        // gets 400.
        if (playbookDir.equals("..") || !extraVars.matches("host=\\S* user=\\S*")) {
            return null;
        }
        System.out.println(String.join(" ", command));

        try {
            // inheritIO sends playbook output to the server's own streams, and waitFor blocks the
            // request until ansible-playbook exits; its exit code is not read, so the same message
            // is returned either way.
            Process process = new ProcessBuilder(command).inheritIO().start();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 응답 데이터 생성
        return "{\"message\": \"Hello from API server!\"}";
    }
}
