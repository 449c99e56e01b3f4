/*
 * Starts Apache FtpServer for the file client: one user with a password, served folder as home
 * (with write permission), listening on a loopback port. FtpServer's own CommandLine cannot do this
 * without its Spring XML configuration (Spring is not a dependency): its --default starts on port
 * 21 of every interface with fixed users.
 *
 * Start: java -cp "target/classes:$(cat target/classpath.txt)" ftp.FtpServerMain <port> <folder> <user> <password> [bind address, default 127.0.0.1]
 * and give the account the host 127.0.0.1 (or the bind address), that port, user and password.
 */
package ftp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class FtpServerMain {

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: ftp.FtpServerMain <port> <folder> <user> <password> [bind address]");
            System.exit(2);
        }
        File home = new File(args[1]).getAbsoluteFile();
        if (!home.isDirectory() && !home.mkdirs()) {
            System.err.println("cannot use folder " + home);
            System.exit(2);
        }
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(args.length > 4 ? args[4] : "127.0.0.1");
        listener.setPort(Integer.parseInt(args[0]));
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(args[2]);
        user.setPassword(args[3]);
        user.setHomeDirectory(home.getPath());
        List<Authority> rights = new ArrayList<Authority>();
        rights.add(new WritePermission());
        rights.add(new ConcurrentLoginPermission(10, 10));
        rights.add(new TransferRatePermission(0, 0));
        user.setAuthorities(rights);
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        System.out.println("FTP server on " + listener.getServerAddress() + ":" + args[0] + " serving " + home + " for " + args[2]);
    }
}
