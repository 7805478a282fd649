package com.velvatra.esfile.fileexplorer.remote;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import j.a.a.d.f.h_2;
import j.a.a.d.f.q.a_2;
import j.a.a.d.f.q.c_2;
import j.a.a.d.f.q.j_2;
import j.a.a.d.f.q.n;
import j.a.a.d.f.q.p;
import java.util.Locale;

public class FtpParserFactory extends c_2 {
    private h_2 createCompositeParser() {
        return new a_2(new h_2[] {
                new j_2(null),
                new p(null)
        });
    }

    /**
     * Maps the server's SYST reply to a parser; upper-casing with Locale.ENGLISH keeps matching
     * independent of the device locale.
     */
    @Override
    public h_2 b(String key) throws n {
        if (key != null) {
            String ukey = key.toUpperCase(Locale.ENGLISH);
            if (ukey.contains("FREESTYLE FTPD")) {
                return super.b("UNIX");
            }
            // Must stay before the plain WIN32 check, otherwise this server would get the WINDOWS
            // parser instead of UNIX.
            if (ukey.contains("WIN32 FTPDMIN")) {
                return super.b("UNIX");
            }
            if (ukey.contains("WIN32")) {
                return super.b("WINDOWS");
            }
            if (ukey.contains("LINUX")) {
                return super.b("UNIX");
            }
            
            if (ukey.equals("UNKNOWN_SYSTEM_TYPE")) {
                return createCompositeParser();
            }
        }
        // Unrecognised keys fall back to the composite parser; the listed non-SYST replies are not
        // reported.
        try {
            return super.b(key);

        } catch(n e) {
            // report error
            if (key != null && !"CWD command successful.".equals(key) &&
                    !key.contains("matches total")) {
                ErrorReport report = Reporter.newReport();
                report.severe();
                report.message("FTP PARSER UNKNOWN SYST");
                report.exception(e);
                report.extra("key : " + key);
                report.send();
            }
            return createCompositeParser();
        }
    }
}
