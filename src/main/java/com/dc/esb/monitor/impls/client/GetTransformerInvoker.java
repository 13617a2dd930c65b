/*
 * Fetches a transformer service's configuration from SystemAdminService and keeps a local file for
 * it. invoke sends the request with cluster notification switched off and returns the reply. It
 * also hands the unpacked reply to a background thread that creates a file named after the service
 * id in the transformers folder of the install root. The request body, decoded as UTF-8, serves as
 * the service id.
 */
package com.dc.esb.monitor.impls.client;

import com.dc.eai.data.CompositeData;
import com.dc.esb.container.log.MyLog;
import com.dc.esb.container.log.MyLogHelper;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.renribex.impls.esb.ESBConfig;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;
import com.renribex.interfaces.esb.admin.ICompInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class GetTransformerInvoker implements ICompInvoker {
    private static final MyLog log = MyLogHelper.getFactory().getLog(GetTransformerInvoker.class);

    @Override
    public byte[] invoke(byte[] body, Properties headers) throws AdminServiceException {
        try {
            // This sets the flag on the caller's own Properties object, so the change stays
            // visible to the caller after the call.
            headers.setProperty("MXSD_ADMIN_CLUSTER_NOTIFY", "false");
            byte[] ret = ConsumerClient.getInstance().send("SystemAdminService", body, ESBConfig.getConfig().getSleepTime(), headers);
            // Any exception here, including a null reply reaching ret.length, is caught below, and
            // invoke then returns null instead of the reply.
            saveTransformer(new String(body, "utf-8"), ret);
            return ret;
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error(e, e);
            }
        }
        return null;
    }
    private void saveTransformer(String serviceid, byte[] ret ){
        // Unpacking works on a copy of ret, not on the array returned to the caller.
        byte[] data = new byte[ret.length];
        System.arraycopy(ret, 0, data, 0, ret.length);
        CompositeData cd =  new NewConvertUtil().unpack(data);
        saveMappingConfigs(serviceid, cd);
    }
    public void saveMappingConfigs(String serviceid, CompositeData cd){
        // Each call starts a new thread and returns at once; invoke does not wait for the file
        // work, and its failures are only logged.
        Thread thread = new Thread(new Handler(serviceid, cd));
        thread.start();
    }

    class Handler implements Runnable {
        private String svcid;
        private CompositeData cd;
        public Handler(String id,CompositeData ret){
            cd=ret;
            svcid = id;
        }
        @Override
        public void run() {
            File folder = new File(ESBConfig.getConfig().getInstallRoot() + File.separator
                    + "transformers");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            FileOutputStream fos = null;
            try {
                File target = new File(folder, svcid + ".xml");
                // This check stops ids such as "../x" from placing the file outside the
                // transformers folder. The IOException is logged by the catch below.
                if (!isInFolder(folder, target)) {
                    throw new IOException("Invalid transformer service id [" + svcid + "]");
                }
                // Opening the stream creates the file, or truncates it if it already exists.
                fos = new FileOutputStream(target);
                if (log.isInfoEnabled()) {
                    log.info("保存格式转换服务[" + svcid + "]配置");
                }
            }catch (Exception e){
                if(log.isErrorEnabled()){
                    log.error(e,e);
                }
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        private boolean isInFolder(File folder, File file) throws IOException {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Example: with base /opt/transformers, the id ../cfg resolves to /opt/cfg.xml and
            // fails. The added separator also rejects a sibling such as /opt/transformers2/a.xml,
            // which a bare prefix test would accept.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
    }
}
