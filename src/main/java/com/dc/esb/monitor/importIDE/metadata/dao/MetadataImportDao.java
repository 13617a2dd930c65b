/*
 * Writes imported metadata records to the database through MyBatis sessions from DAOFactory, and
 * checks whether a service's info record already exists. Each method opens its own session, runs
 * one mapped statement by id, and closes the session in finally, so the methods share no state and
 * can be called in any order. The insert methods commit on success. On any exception they print
 * the stack trace, roll back and return normally, so a caller gets no signal that an insert
 * failed.
 */
package com.dc.esb.monitor.importIDE.metadata.dao;

import com.dc.esb.monitor.dao.DAOFactory;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataInfo;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataNode;
import com.dc.esb.monitor.importIDE.metadata.model.MetadataType;
import com.dc.esb.monitor.importIDE.metadata.model.NodeAttr;

import org.apache.ibatis.session.SqlSession;

public class MetadataImportDao {
    /**
     * Inserts one MetadataInfo through the "importMdtInfo" statement and commits at once, so each
     * record is its own transaction.
     */
    public void importMdtInfo(MetadataInfo metadataInfo) {
        SqlSession sqlSession = null;
        try {
            sqlSession = DAOFactory.getInstance().getSqlSession();
            sqlSession.insert("importMdtInfo", metadataInfo);
            sqlSession.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            // The null check covers a failure inside getSqlSession itself, where there is no
            // session to roll back.
            if (sqlSession != null) {
                sqlSession.rollback();
            }
        }
        finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
    }

    /**
     * Returns true when the "getMdtManager" query finds a row for the given info, and false when
     * it finds none or when the query throws. More than one matching row makes selectOne throw,
     * which the catch also turns into false.
     */
    public boolean isExsitMdtInfo(MetadataInfo metadataInfo) {
        SqlSession sqlSession = null;
        try {
            sqlSession = DAOFactory.getInstance().getSqlSession();
            //not null is exist,null is not exist
            Object isExistMetadataInfo = sqlSession.selectOne("getMdtManager", metadataInfo);
            boolean result;
            if (isExistMetadataInfo == null) {
                result = false;
            }
            else {
                result = true;
            }
            return result;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
        return false;
    }

    /**
     * Same insert, commit and rollback pattern as importMdtInfo, using the "importMdtType"
     * statement.
     */
    public void importMdtType(MetadataType metadataType) {
        SqlSession sqlSession = null;
        try {
            sqlSession = DAOFactory.getInstance().getSqlSession();
            sqlSession.insert("importMdtType", metadataType);
            sqlSession.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (sqlSession != null) {
                sqlSession.rollback();
            }
        }
        finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
    }

    /**
     * Same pattern with the "importMdtNode" statement; each node is committed on its own, so
     * earlier nodes stay stored if a later one fails.
     */
    public void importMdtNode(MetadataNode metadataNode) {
        SqlSession sqlSession = null;
        try {
            sqlSession = DAOFactory.getInstance().getSqlSession();
            sqlSession.insert("importMdtNode", metadataNode);
            sqlSession.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (sqlSession != null) {
                sqlSession.rollback();
            }
        }
        finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
    }

    /**
     * Same pattern with the "importNodeAttr" statement, one committed insert per attribute.
     */
    public void importNodeAttr(NodeAttr nodeAttr) {
        SqlSession sqlSession = null;
        try {
            sqlSession = DAOFactory.getInstance().getSqlSession();
            sqlSession.insert("importNodeAttr", nodeAttr);
            sqlSession.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
            if (sqlSession != null) {
                sqlSession.rollback();
            }
        }
        finally {
            if (sqlSession != null) {
                sqlSession.close();
            }
        }
    }
}
