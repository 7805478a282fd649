/*
 * Chooses a commons-net directory-listing parser from the server's system-type key. Some
 * substrings force the Unix or Windows parser, and other keys go to the inherited factory. If that
 * factory fails, the failure is reported and a composite parser is returned, so callers get a
 * parser instead of the exception.
 */
package com.velvatra.esfile.fileexplorer.remote;

import com.socialnmobile.commons.reporter.ErrorReport;
import com.socialnmobile.commons.reporter.Reporter;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.CompositeFileEntryParser;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;
import org.apache.commons.net.ftp.parser.NTFTPEntryParser;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;
import java.util.Locale;

public class FtpParserFactory extends DefaultFTPFileEntryParserFactory {
    /**
     * Each listing entry is tried with the NT parser first and then the Unix parser, for servers
     * whose listing style is unknown.
     */
    private FTPFileEntryParser createCompositeParser() {
        return new CompositeFileEntryParser(new FTPFileEntryParser[] {
                new NTFTPEntryParser(null),
                new UnixFTPEntryParser(null)
        });
    }

    @Override
    public FTPFileEntryParser createFileEntryParser(String key) throws ParserInitializationException {
        if (key != null) {
            // Locale.ENGLISH keeps the case mapping fixed; under a Turkish locale "linux" would
            // become "LİNUX" and miss the LINUX check.
            String ukey = key.toUpperCase(Locale.ENGLISH);
            if (ukey.contains("FREESTYLE FTPD")) {
                return super.createFileEntryParser("UNIX");
            }
            // This must stay above the plain WIN32 test, which would otherwise send these servers
            // to the Windows parser.
            if (ukey.contains("WIN32 FTPDMIN")) {
                return super.createFileEntryParser("UNIX");
            }
            if (ukey.contains("WIN32")) {
                return super.createFileEntryParser("WINDOWS");
            }
            if (ukey.contains("LINUX")) {
                return super.createFileEntryParser("UNIX");
            }
            
            if (ukey.equals("UNKNOWN_SYSTEM_TYPE")) {
                return createCompositeParser();
            }
        }
        // A null key also reaches here. On failure, a reply of "CWD command successful." or a key
        // containing "matches total" is not reported, but it still gets the composite parser.
        try {
            return super.createFileEntryParser(key);

        } catch(ParserInitializationException e) {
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
