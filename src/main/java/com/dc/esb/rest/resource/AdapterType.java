/*
 * Exposes adapter types over REST under "adapterType": list, query by name, add, update and
 * delete. Add checks for a duplicate name, writes through AdapterTypeDao and then commits the
 * current transaction from TransactionManagerFactory. Update and delete both run the mapped
 * statement "deleteAdapterType" on that transaction's SqlSession and close the session in finally.
 * Update is done as a delete followed by a fresh add, then a commit.
 */
package com.dc.esb.rest.resource;

import com.dc.esb.monitor.dao.impl.AdapterTypeDao;
import com.dc.esb.monitor.impls.service.AdapterTypeSvc;
import com.dc.esb.monitor.transaction.TransactionManagerFactory;
import com.dc.esb.monitor.transaction.TransationException;
import com.dc.esb.rest.util.Message;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.ibatis.session.SqlSession;

@Path("adapterType")
public class AdapterType {

    /**
     * One service per resource instance. query and addNew use it, while getAll creates its own.
     */
    AdapterTypeSvc templateService = new AdapterTypeSvc();

    @GET
    @Path("getAllAdapterType")
    @Produces(MediaType.TEXT_PLAIN)
    public String getAll() {
        AdapterTypeSvc templateService = new AdapterTypeSvc();

        // An empty example bean carries no filter, so the service returns every adapter type.
        List<com.dc.esb.monitor.impls.beans.AdapterType> list = templateService.query(new com.dc.esb.monitor.impls.beans.AdapterType());
        return Message.buildSuccessMessage(list);
    }

    @GET
    @Path("getadapterType")
    @Produces(MediaType.TEXT_PLAIN)
    public String query(@NotNull(message = "[typeName] param can not be null") @QueryParam("typeName") String typeName) {
        com.dc.esb.monitor.impls.beans.AdapterType adapterType = new com.dc.esb.monitor.impls.beans.AdapterType();
        adapterType.setTypeName(typeName);
        List<com.dc.esb.monitor.impls.beans.AdapterType> list = templateService.query(adapterType);

        return Message.buildSuccessMessage(list);
    }

    /**
     * Validation limits typeName and typeDesc to 1 to 20 characters and sequeue to 1 to 500. The
     * sequence is stored as text, so 42 becomes "42".
     */
    @POST
    @Path("addAdapterType")
    @Produces(MediaType.TEXT_PLAIN)
    public String addNew(@NotNull(message = "[typeName] param can not be null") @FormParam("typeName") @Size(min = 1, max = 20, message = "The size of [typeName] param must between 1 and 20") String typeName,
                         @NotNull(message = "[typeDesc] param can not be null") @FormParam("typeDesc") @Size(min = 1, max = 20, message = "The size of [typeDesc] param must between 1 and 20") String typeDesc,
                         @NotNull(message = "[sequeue] param can not be null") @FormParam("sequeue") @Min(value = 1, message = "[sequeue] param must >= 1") @Max(value = 500, message = "[sequeue] param must <= 500") int sequeue) {
        AdapterTypeDao adapterDao = new AdapterTypeDao();
        com.dc.esb.monitor.impls.beans.AdapterType adapterType = new com.dc.esb.monitor.impls.beans.AdapterType();
        List<com.dc.esb.monitor.impls.beans.AdapterType> list = templateService.query(new com.dc.esb.monitor.impls.beans.AdapterType());

        // The duplicate check compares typeName with exact, case-sensitive equality against every
        // stored type.
        for (com.dc.esb.monitor.impls.beans.AdapterType t : list) {
            if (t.getTypeName().equals(typeName)) {
                return Message.buildFieldMessage("名称为[" + typeName + "]的适配类型已经存在");

            }

        }
        adapterType.setTypeName(typeName);
        adapterType.setTypeDesc(typeDesc);
        adapterType.setSequeue(String.valueOf(sequeue));

        if (adapterDao.add(adapterType)) {
            try {
                // The add is committed explicitly. If the commit fails, the exception message is
                // returned instead of success.
                TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().commit();
            } catch (TransationException e) {
                return Message.buildExceptionMessage(e);
            }
            return Message.buildSuccessMessage("新增适配类型[" + typeName + "]成功");
        }
        // When the DAO add returns false, no commit is issued and a failure message is returned.
        return Message.buildFieldMessage("新增适配类型[" + typeName + "]失败");
    }

    /**
     * Replaces an adapter type by deleting the row for typeName and adding the new values. A
     * delete count of 0 means the type does not exist, and nothing is added.
     */
    @POST
    @Path("updateAdapterType")
    @Produces(MediaType.TEXT_PLAIN)
    public String modify(@NotNull(message = "[typeName] param can not be null") @FormParam("typeName") @Size(min = 1, max = 20, message = "The size of [typeName] param must between 1 and 20") String typeName,
                         @NotNull(message = "[typeDesc] param can not be null") @FormParam("typeDesc") @Size(min = 1, max = 20, message = "The size of [typeDesc] param must between 1 and 20") String typeDesc,
                         @NotNull(message = "[sequeue] param can not be null") @FormParam("sequeue") @Min(value = 1, message = "[sequeue] param must >= 1") @Max(value = 500, message = "[sequeue] param must <= 500") int sequeue) {
        AdapterTypeDao adapterDao = new AdapterTypeDao();
        com.dc.esb.monitor.impls.beans.AdapterType adapterType = new com.dc.esb.monitor.impls.beans.AdapterType();
        adapterType.setTypeName(typeName);
        adapterType.setTypeDesc(typeDesc);
        adapterType.setSequeue(String.valueOf(sequeue));

        SqlSession session = null;
        // The session belongs to the current transaction. It is closed in finally on every return
        // path, including after a commit.
        session = (SqlSession) TransactionManagerFactory.getInstance().getTransactionManager().
                currentTransaction().getSession();
        try {
            if (session.delete("deleteAdapterType", adapterType) > 0) {
                if (adapterDao.add(adapterType)) {
                    try {
                        TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().commit();
                    } catch (TransationException e) {
                        return Message.buildExceptionMessage(e);
                    }
                    return Message.buildSuccessMessage("更新适配类型[" + typeName + "]成功");
                }
                // This path is reached when the delete succeeded but the add returned false; no
                // commit is called on it.
                return Message.buildFieldMessage("更新适配类型[" + typeName + "]失败");
            }
            return Message.buildFieldMessage("适配类型[" + typeName + "]不存在");

        } catch (Exception e) {
            e.printStackTrace();
            return Message.buildFieldMessage("更新适配类型[" + typeName + "]失败");
        } finally {
            if (session != null) {
                session.close();
            }
        }

    }

    /**
     * Deletes by typeName through the same mapped statement used by modify. The commit runs only
     * when at least one row was deleted; otherwise a "does not exist" message is returned.
     */
    @DELETE
    @Path("deleteAdapterType")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(@NotNull(message = "[typeName] param can not be null") @QueryParam("typeName") @Size(min = 1, max = 20, message = "The size of [typeName] param must between 1 and 20") String typeName) {
        com.dc.esb.monitor.impls.beans.AdapterType adapterType = new com.dc.esb.monitor.impls.beans.AdapterType();
        adapterType.setTypeName(typeName);
        SqlSession session = null;
        session = (SqlSession) TransactionManagerFactory.getInstance().getTransactionManager().
                currentTransaction().getSession();
        try {
            if (session.delete("deleteAdapterType", adapterType) > 0) {
                try {
                    TransactionManagerFactory.getInstance().getTransactionManager().currentTransaction().commit();
                } catch (TransationException e) {
                    return Message.buildExceptionMessage(e);
                }
                return Message.buildSuccessMessage("删除适配类型[" + typeName + "]成功");
            }
            return Message.buildFieldMessage("适配类型[" + typeName + "]不存在");

        } catch (Exception e) {
            e.printStackTrace();
            return Message.buildFieldMessage("删除适配类型[" + typeName + "]失败");
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

}
