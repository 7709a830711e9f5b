package kd.conc.conbs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the contract agent's stand-in from the shell, points the parameter configuration at it, and makes a contract with two attachments. */
public final class AgentSetup {
    private AgentSetup() {
    }

    /** Starts the agent on a free port and saves its address in the parameter configuration; returns the address. */
    public static String agent(ShellScript shell) {
        Matcher address = Pattern.compile("listening at (\\S+)").matcher(shell.run("agent"));
        address.find();
        configure(shell, address.group(1));
        return address.group(1);
    }

    public static void configure(ShellScript shell, String address) {
        shell.run("open mscon_paramconfig", "set baseurl " + address, "set sc_api_url " + address,
                "set sc_upload_sign_secret upload-secret", "set sc_api_token_secret token-secret", "click save", "close");
    }

    /** Org 100001, user 100002, attachments 100003 (main.docx, main) and 100004 (appendix.pdf), contract 100005. */
    public static void contract(ShellScript shell, Path dir) {
        shell.run("insert bos_org number=O1 name=Org1", "insert bos_user number=U1 name=Alice", "open mscon_contract",
                "set billno HT-001", "addrow attentry", "set attachname main.docx 0", "set ismain true 0",
                "upload attachment " + file(dir, "main.docx", "PK contract text") + " 0", "addrow attentry",
                "set attachname appendix.pdf 1", "upload attachment " + file(dir, "appendix.pdf", "%PDF appendix") + " 1",
                "op save");
    }

    public static Path file(Path dir, String name, String content) {
        try {
            return Files.write(dir.resolve(name), content.getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The attachment list the review window is opened with, as the contract's review button builds it. */
    public static final String ATTACH_LIST = "attachList:=[{attachname:'main.docx',ismain:true,attachment:{id:100003},size:16,type:'docx',uploader:'Alice'},"
            + "{attachname:'appendix.pdf',ismain:false,attachment:{id:100004},size:13,type:'pdf',uploader:'Alice'},"
            + "{attachname:'notes.txt',attachment:{id:100004},size:5,type:'txt'}]";
}
