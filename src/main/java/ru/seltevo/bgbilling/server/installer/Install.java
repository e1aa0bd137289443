/*
 * A console installer. The constructor passes set to FtpClient, then checks whether the requested
 * module is among the listed components. After a "y" confirmation it downloads the package into
 * the temporary directory, hands it to InstallerModule, and prints a report of the replaced files.
 * Any exception is printed as a stack trace and not rethrown.
 */
package ru.seltevo.bgbilling.server.installer;

import seltevo.billing.common.VersionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

public class Install extends FtpClient
{

    public Install(String module, String set)
    {
        // The FtpClient constructor must run before install, because install reads ftpFiles and
        // tmpDirPath.
        super(set);

        install(module);
    }

    private void install(String module)
    {
        try
        {
            System.out.println("Checking component for " + module + "...");

            String localBuildNumber = VersionInfo.getVersionInfo(module).getBuildNumber();
            String downloadFromServer = null;
            FileInfo fi = ftpFiles.get(module);

            if (fi == null)
            {
                // For an unknown module, the sorted component names that do not start with "BG"
                // are offered instead.
                List<String> avs = ftpFiles.keySet().stream().filter(u -> !u.startsWith("BG")).sorted().toList();
                System.out.println("No component name " + module + ", available: " + Utils.toString(avs, ", "));
                return;
            }
            // downloadFromServer is still null at this point, so the package name always comes
            // from fi.fullName.
            if (downloadFromServer == null)
                downloadFromServer = fi.fullName;

            System.out.println("Found component for " + module + " local build " + localBuildNumber + " packet " + downloadFromServer + " ftp build " + fi.build);
            System.out.println("Install component (y/N): ");

            // Reads a single byte. Only 'y' or 'Y' goes on; any other key, including Enter on its
            // own, declines.
            int entered = System.in.read();
            if (entered == 'y' || entered == 'Y')
            {
                downloadFile(downloadFromServer);

                System.out.println("Start installing...");
                Thread.sleep(2000);

                List<String> replacedFiles = new ArrayList<>();

                File file = new File(tmpDirPath + File.separator + downloadFromServer);
                new InstallerModule(file, replacedFiles);
                // The downloaded package is removed only when the JVM exits.
                file.deleteOnExit();

                // блок вывода списка обновленных файлов
                InstallerModule.replacedReport(replacedFiles);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
