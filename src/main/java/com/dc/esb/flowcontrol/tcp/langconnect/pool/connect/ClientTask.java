/*
 * Reads the same length-prefixed frames as AsynReciver from a Client's input stream, but
 * dispatches each registered command asynchronously with a new ServicesCallBackService instead of
 * queueing a result. A count of -1 or any exception stops the client and ends the loop; setKeep
 * can also end it once the current read returns.
 */
package com.dc.esb.flowcontrol.tcp.langconnect.pool.connect;

import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.CommandManager;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.command.ServicesCallBackService;
import com.dc.esb.flowcontrol.tcp.langconnect.pool.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

public class ClientTask implements Runnable {
    
    private Client cilent;
    private boolean keep = true;
    
    public ClientTask(Client cilent) {
        this.cilent = cilent;
    }

    public void run(){
        
        while(keep){
            try{
                int parameterCount = MessageUtil.readParameterCount(cilent.getIs());
                if ( parameterCount != -1 ){
                    List params = new ArrayList();
                    for ( int i = 0 ; i < parameterCount  ; i++ ){
                        int paramLength = MessageUtil.readParameterLength(cilent.getIs());
                        byte[] param = MessageUtil.readParameter(cilent.getIs(),paramLength);
                        params.add(param);
                    }
                    if ( params.size() > 0 ){
                        byte[] b = (byte[])params.get(0);
                        String command = new String(b);
                        CommandManager cmm = CommandManager.getInstance();
                        if ( cmm.containesCommand(command) ){
                            cmm.getCommandProcessor(command).asynExecuteService(cilent,command,params,new ServicesCallBackService());
                        }
                    }      
                    // Runs for every frame read, including ones whose command is not registered or
                    // that have no parameters.
                    MessageUtil.handleParams(params);
                    keep = true;
                }else{
                    // A count of -1 ends the task here, unlike AsynReciver, which keeps reading.
                    cilent.stop();
                    keep = false;
                }
            }catch(Exception e){//系统独自处理业务异常                
                e.printStackTrace();
                cilent.stop();
                keep = false;
            }
            
        }
    }
    public void setKeep(boolean keep) {
        this.keep = keep;
    }
}
