// Stand-in for the platform's print service, which can't be had here.
package kd.bos.print.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.host.Session;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

/**
 * Each call is printed and answered plainly (no template, no file made, an empty file).
 */
public class BosPrintServiceHelper {
    /**
     * getTplIdByNum always gives null here and execPrint makes no file, unlike the platform's
     * print service, which looks up the template and prints the tasks to files.
     */
    public static String getTplIdByNum(String number) {
        print("getTplIdByNum " + number);
        return null;
    }

    public static PrtAttach execPrint(PrintWork work) {
        print("execPrint " + work);
        return new PrtAttach();
    }

    public static InputStream getFileInputStream(String path) {
        print("getFileInputStream " + path);
        return new ByteArrayInputStream(new byte[0]);
    }

    private static void print(String call) {
        Session session = Session.current();
        if (session != null) {
            session.print("[print] " + call);
        }
    }
}
