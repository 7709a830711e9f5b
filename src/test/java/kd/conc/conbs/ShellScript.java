package kd.conc.conbs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import kd.bos.host.Shell;

/** Drives the stand-in platform's shell as a user does, and keeps what it printed. */
public class ShellScript {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Shell shell = new Shell(new PrintStream(buffer, true, StandardCharsets.UTF_8));

    /** Runs the commands and returns what they printed. */
    public String run(String... commands) {
        int from = buffer.size();
        for (String command : commands) {
            shell.run(command);
        }
        return new String(buffer.toByteArray(), from, buffer.size() - from, StandardCharsets.UTF_8);
    }

    /** Everything printed so far, also what code called outside a command printed. */
    public String printed() {
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
