/*
 * Exposes HTTP endpoints to add, modify, remove and list real-time alarms, all stored through one
 * RtaAlarmMng. The three write endpoints follow the same path: parse the form field as JSON into
 * an EmcModel, convert its alarm map into AlarmBean objects with toAlarmList, pass them to the
 * manager, and answer with a success or failure message. The list endpoint returns the manager's
 * alarms serialized by Gson.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.rta.AlarmBean;
import com.dc.esb.monitor.rta.RtaAlarmMng;
import com.dc.esb.rest.model.EmcModel;
import com.dc.esb.rest.model.EmergencyBean;
import com.dc.esb.rest.util.Message;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/rta")
public class MonitorEmergencyResource {

    RtaAlarmMng rtaAlarmMng=new RtaAlarmMng();

    @POST
    @Path("/addAlarm")
    @Produces(MediaType.TEXT_PLAIN)
    public String addConfig(@NotNull(message = "[data] param can not be null") @FormParam("data") String data){
        Gson gson = new Gson();
        // Gson fills EmcModel from the JSON text; the alarms are read from its map below.
        EmcModel model =gson.fromJson(data,EmcModel.class);
        Map<String,EmergencyBean> beans= model.getAlarms();
        // The whole converted list goes to the manager in one call, and its single boolean decides
        // the response.
        boolean result=rtaAlarmMng.addAlarm(toAlarmList(beans));
        if(result){
            return Message.buildSuccessMessage("addAlarm has success!");
        }
        return Message.buildFieldMessage("addAlarm has faild!");
    }


    @GET
    @Path("/getAlarms")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAlarms(){
        List<AlarmBean> queryAlarms=rtaAlarmMng.queryAlarms();
        // Alarms are returned as JSON text even though the declared media type is plain text.
        return new Gson().toJson(queryAlarms);
    }

    /**
     * Map keys are ignored: each alarm takes its name from the bean itself, and the full bean
     * becomes its content. For a map of two entries, two AlarmBeans come back in the map's
     * iteration order.
     */
    private List<AlarmBean> toAlarmList(Map<String,EmergencyBean> beans){
        List<AlarmBean> alarms= new ArrayList<AlarmBean>();
        for (Map.Entry<String, EmergencyBean> ent : beans.entrySet()){
            EmergencyBean b=ent.getValue();
            AlarmBean bean=new AlarmBean();
            bean.setName(b.getName());
            bean.setContent(b);
            alarms.add(bean);
        }
        return alarms;
    }


    @POST
    @Path("/modifyAlarm")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateEmergency(@NotNull(message = "[data] param can not be null") @FormParam("data") String data){
        Gson gson = new Gson();
        EmcModel model =gson.fromJson(data,EmcModel.class);
        Map<String,EmergencyBean> beans= model.getAlarms();
        // The same conversion is used for updates, so the alarm name comes from the bean, not the
        // map key.
        boolean result=rtaAlarmMng.updateAlarm(toAlarmList(beans));
        if(result){
            return Message.buildSuccessMessage("addAlarm has success!");
        }
        return Message.buildFieldMessage("addAlarm has faild!");
    }


    @POST
    @Path("/removeAlarm")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteEmergency(@NotNull(message = "[data] param can not be null") @FormParam("data") String data){
        Gson gson = new Gson();
        EmcModel model =gson.fromJson(data,EmcModel.class);
        Map<String,EmergencyBean> beans= model.getAlarms();
        // Removal also receives full AlarmBeans built from the request, not just names.
        boolean result=rtaAlarmMng.deleteAlarm(toAlarmList(beans));
        if(result){
            return Message.buildSuccessMessage("addAlarm has success!");
        }
        return Message.buildFieldMessage("addAlarm has faild!");
    }
}
