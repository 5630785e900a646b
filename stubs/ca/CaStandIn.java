/*
 * STAND-IN: starts the stand-in of PostSignum's web services (ca.Authority + ca.CaServer) on
 * loopback. Not part of Crypta.
 *
 *   java -cp 'target/jcrypta.jar:target/lib/*' ca.CaStandIn STATE_DIR HTTP_PORT HTTPS_PORT [CACERTS]
 *
 * Port 0 = any free port. CACERTS (JKS, password changeit) gets the root; created if missing.
 */
package ca;

import java.io.File;

public class CaStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ca.CaStandIn STATE_DIR HTTP_PORT HTTPS_PORT [CACERTS]");
            System.exit(2);
        }
        File state = new File(args[0]);
        state.mkdirs();
        Authority a = new Authority(state);
        if (args.length > 3) {
            a.addRootTo(new File(args[3]), "changeit".toCharArray());
            System.out.println("Root added to " + new File(args[3]).getAbsolutePath());
        }
        final CaServer s = new CaServer(a, Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("CA stand-in running, state " + state.getAbsolutePath() + ", root " + a.getRoot().getSubjectX500Principal());
        System.out.println();
        System.out.println("# work directory's jcrypta.properties:");
        System.out.println("caDownloadURL=" + s.getCaDownloadUrl());
        System.out.println("sendReqURL=" + s.getUploadUrl());
        System.out.println("sendRenewURL=" + s.getUploadUrl());
        System.out.println("certificateDownloadUrl=" + s.getCertificateDownloadUrl());
        System.out.println();
        System.out.println("# 'crls' file (put its folder first on the class path):");
        System.out.println(s.getCrlUrl());
    }
}
