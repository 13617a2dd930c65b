package com.dc.esb.bigfileprocess.ftp.provider.impl;

import com.dc.esb.bigfileprocess.ftp.FTPBinding;
import com.dc.esb.container.core.data.IServiceDataObject;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.filetransfer.config.FileTransferConstants;
import com.dc.esb.filetransfer.config.FileTransferXpath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * One FTP connection built from an FTPBinding. The control connection keeps the ISO-8859-1
 * default, so remote names pass through byte for byte; they are encoded with the binding's
 * encoding on the way out and decoded with it on the way in. Timeouts of the binding are seconds.
 */
public class MyFTPClient {
    private static final MyLog log = MyLogHelper.getFactory().getLog(MyFTPClient.class);
    private static final String SERVER_CHARSET = "ISO-8859-1";

    private final FTPBinding binding;
    private final FTPClient ftp = new FTPClient();

    public MyFTPClient(FTPBinding binding) {
        this.binding = binding;
    }

    /**
     * Returns false, with the connection closed, when the server refuses the connection or the login.
     */
    public boolean connectAndLogin() throws IOException {
        if (seconds(binding.getConnectTimeout()) > 0) {
            ftp.setConnectTimeout(seconds(binding.getConnectTimeout()) * 1000);
        }
        if (seconds(binding.getDefaultTimeout()) > 0) {
            ftp.setDefaultTimeout(seconds(binding.getDefaultTimeout()) * 1000);
        }
        if (seconds(binding.getDataTimeout()) > 0) {
            ftp.setDataTimeout(seconds(binding.getDataTimeout()) * 1000);
        }
        ftp.connect(binding.getHostName(), binding.getPort());
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            log.error("FTP server " + binding.getHostName() + ":" + binding.getPort() + " refused the connection: " + ftp.getReplyString());
            disconnect();
            return false;
        }
        if (!ftp.login(binding.getUserName(), binding.getPassword())) {
            log.error("login failed with userName [" + binding.getUserName() + "]");
            disconnect();
            return false;
        }
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return true;
    }

    public void enterPasvMode() {
        ftp.enterLocalPassiveMode();
    }

    /**
     * The socket is closed even when logout fails.
     */
    public void disconnect() throws IOException {
        if (ftp.isConnected()) {
            try {
                ftp.logout();
            } catch (IOException e) {
                log.debug("ftp logout: " + e.getMessage());
            } finally {
                ftp.disconnect();
            }
        }
    }

    /**
     * Writes the remote file to the local path, creating its folders; a failed transfer leaves no
     * local file and throws.
     */
    public void downLoadFile(String remotePath, String localPath) throws IOException {
        File file = new File(localPath);
        FileUtils.createNewFile1(file, false);
        OutputStream out = new FileOutputStream(file);
        boolean ok = false;
        try {
            ok = ftp.retrieveFile(toServer(remotePath), out);
        } finally {
            out.close();
            if (!ok) {
                file.delete();
            }
        }
        if (!ok) {
            throw new IOException("download of " + remotePath + " failed: " + ftp.getReplyString());
        }
    }

    /**
     * Downloads one listed file into the local folder, under its decoded name.
     */
    public void downLoadFile(PathFile pf, String localPath) throws IOException {
        String name = pf.getFileName() != null ? pf.getFileName() : pf.getF().getName();
        downLoadFile(pf.getPath(), join(localPath, name));
    }

    /**
     * Downloads to the local path, then deletes or renames the remote file as the task's end-do
     * asks.
     */
    public void _downLoadFile(String remotePath, String localPath, IServiceDataObject sdo) throws IOException {
        downLoadFile(remotePath, localPath);
        endDo(remotePath, sdo);
    }

    public byte[] downFileToMemory(String remotePath) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ftp.retrieveFile(toServer(remotePath), out)) {
            throw new IOException("download of " + remotePath + " failed: " + ftp.getReplyString());
        }
        return out.toByteArray();
    }

    public byte[] downFileToMemory(String remotePath, IServiceDataObject sdo) throws IOException {
        byte[] data = downFileToMemory(remotePath);
        endDo(remotePath, sdo);
        return data;
    }

    /**
     * The transfer is completed when the returned stream is closed.
     */
    public InputStream downFileToInputStream(String remotePath) throws IOException {
        InputStream in = ftp.retrieveFileStream(toServer(remotePath));
        if (in == null) {
            throw new IOException("download of " + remotePath + " failed: " + ftp.getReplyString());
        }
        return new FilterInputStream(in) {
            public void close() throws IOException {
                super.close();
                ftp.completePendingCommand();
            }
        };
    }

    /**
     * Downloads the binding's remote path into its local path: a file under its own name, a folder
     * with all its subfolders. With useMultcast and a pool each file runs as its own task on its
     * own connection; any failed file makes the whole download fail.
     */
    public void downLoad() throws IOException, InterruptedException {
        String remote = binding.getRemotePath();
        String local = binding.getLocalPath();
        String home = ftp.printWorkingDirectory();
        if (!ftp.changeWorkingDirectory(toServer(remote))) {
            downLoadFile(remote, join(local, new File(remote).getName()));
            return;
        }
        ftp.changeWorkingDirectory(home);
        List<PathFile> files = new ArrayList<PathFile>();
        listFile(remote, true, files, binding.getEncoding());
        List<Future<FTPDownErrorContext>> results = new ArrayList<Future<FTPDownErrorContext>>();
        int failed = 0;
        for (PathFile pf : files) {
            String dir = pf.getPath().substring(0, pf.getPath().lastIndexOf('/'));
            String sub = dir.substring(Math.min(remote.length(), dir.length())).replaceFirst("^/+", "");
            String localDir = join(local, sub);
            if (binding.isUseMultcast() && binding.getServices() != null) {
                results.add(binding.getServices().submit(new DownLoadSubTask(binding, pf, localDir)));
            } else {
                downLoadFile(pf, localDir);
            }
        }
        for (Future<FTPDownErrorContext> result : results) {
            try {
                if (result.get() != null) {
                    failed++;
                }
            } catch (ExecutionException e) {
                log.error("ftp download task failed", e.getCause());
                failed++;
            }
        }
        if (failed > 0) {
            throw new IOException(failed + " of " + files.size() + " files under " + remote + " were not downloaded");
        }
    }

    public void upLoadFile(File file, String remoteFilePath) throws IOException {
        if (!file.isFile()) {
            throw new IOException("local file " + file + " does not exist");
        }
        InputStream in = new FileInputStream(file);
        try {
            store(in, remoteFilePath);
        } finally {
            in.close();
        }
    }

    /**
     * Null data uploads nothing.
     */
    public void upLoadBytes(byte[] data, String remoteFilePath) throws IOException {
        if (data == null) {
            return;
        }
        store(new ByteArrayInputStream(data), remoteFilePath);
    }

    public void upLoadBytes(byte[] data, String fileName, String remoteDir) throws IOException {
        upLoadBytes(data, join(remoteDir, fileName));
    }

    public boolean upload(InputStream in, String remoteDir, String fileName) throws IOException {
        store(in, join(remoteDir, fileName));
        return true;
    }

    public boolean deleteFTPFile(String remotePath) {
        try {
            return ftp.deleteFile(toServer(remotePath));
        } catch (IOException e) {
            log.error("delete " + remotePath + " failed", e);
            return false;
        }
    }

    public boolean reNameFTPFile(String oldFile, String newFile) {
        try {
            return ftp.rename(toServer(oldFile), toServer(newFile));
        } catch (IOException e) {
            log.error("rename " + oldFile + " failed", e);
            return false;
        }
    }

    /**
     * Same as the four-argument form with the binding's encoding; a listing error is only logged.
     */
    public void listFile(String dir, boolean depth, List<PathFile> result) {
        try {
            listFile(dir, depth, result, binding.getEncoding());
        } catch (IOException e) {
            log.error("list " + dir + " failed", e);
        }
    }

    /**
     * Adds every file of the folder to result, with path "dir/name" and names decoded with the
     * encoding; with depth the subfolders are listed too.
     */
    public void listFile(String dir, boolean depth, List<PathFile> result, String encoding) throws IOException {
        FTPFile[] files = ftp.listFiles(toServer(dir, encoding));
        if (files == null) {
            return;
        }
        for (FTPFile f : files) {
            String name = fromServer(f.getName(), encoding);
            f.setName(name);
            String path = join(dir, name);
            if (f.isDirectory()) {
                if (depth && !".".equals(name) && !"..".equals(name)) {
                    listFile(path, depth, result, encoding);
                }
            } else if (f.isFile()) {
                PathFile pf = new PathFile(path, f);
                pf.setFileName(name);
                result.add(pf);
            }
        }
    }

    /**
     * Creates the missing folders of the remote path, refuses to replace an existing file unless
     * the binding allows it, and stores the stream.
     */
    private void store(InputStream in, String remoteFilePath) throws IOException {
        String remote = toServer(remoteFilePath);
        int slash = remoteFilePath.lastIndexOf('/');
        if (slash > 0) {
            makeDirs(remoteFilePath.substring(0, slash));
        }
        if (!binding.isCover()) {
            FTPFile[] existing = ftp.listFiles(remote);
            if (existing != null && existing.length == 1 && existing[0].isFile()) {
                throw new IOException("remote file " + remoteFilePath + " exists and may not be covered");
            }
        }
        if (!ftp.storeFile(remote, in)) {
            throw new IOException("upload of " + remoteFilePath + " failed: " + ftp.getReplyString());
        }
    }

    private void makeDirs(String dir) throws IOException {
        StringBuilder path = new StringBuilder();
        for (String part : dir.split("/")) {
            path.append(part).append('/');
            if (part.length() > 0) {
                ftp.makeDirectory(toServer(path.toString()));
            }
        }
    }

    private void endDo(String remotePath, IServiceDataObject sdo) {
        String endDo = (String) sdo.get(FileTransferXpath.END_DO);
        if (FileTransferConstants.DELETE.equalsIgnoreCase(endDo)) {
            deleteFTPFile(remotePath);
        } else if (FileTransferConstants.RENAME.equalsIgnoreCase(endDo)) {
            reNameFTPFile(remotePath, remotePath + FileTransferConstants.TRANSFER_END);
        }
    }

    private String toServer(String path) throws IOException {
        return toServer(path, binding.getEncoding());
    }

    private static String toServer(String path, String encoding) throws IOException {
        return encoding == null ? path : new String(path.getBytes(encoding), SERVER_CHARSET);
    }

    private static String fromServer(String name, String encoding) throws IOException {
        return encoding == null ? name : new String(name.getBytes(SERVER_CHARSET), encoding);
    }

    private static String join(String dir, String name) {
        if (dir == null || dir.length() == 0) {
            return name;
        }
        if (name.length() == 0 || dir.endsWith("/") || dir.endsWith("\\")) {
            return dir + name;
        }
        return dir + "/" + name;
    }

    private static int seconds(String value) {
        return value == null || value.trim().length() == 0 ? 0 : Integer.parseInt(value.trim());
    }
}
