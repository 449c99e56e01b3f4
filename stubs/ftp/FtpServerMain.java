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

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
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
        String address = args.length > 4 ? args[4] : "127.0.0.1";
        FtpServerFactory factory = server(address, Integer.parseInt(args[0]));
        addUser(factory, args[2], args[3], home, 0);
        factory.createServer().start();
        System.out.println("FTP server on " + address + ":" + args[0] + " serving " + home + " for " + args[2]);
    }

    /** A server that will listen on address:port; its users are added before it starts. */
    public static FtpServerFactory server(String address, int port) {
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(address);
        listener.setPort(port);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        return factory;
    }

    /** A user with write permission whose home is the folder, sending at most rate bytes a second (0: no limit). */
    public static void addUser(FtpServerFactory factory, String name, String password, File home, int rate) throws FtpException {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(home.getPath());
        List<Authority> rights = new ArrayList<Authority>();
        rights.add(new WritePermission());
        rights.add(new ConcurrentLoginPermission(10, 10));
        rights.add(new TransferRatePermission(rate, rate));
        user.setAuthorities(rights);
        factory.getUserManager().save(user);
    }
}
