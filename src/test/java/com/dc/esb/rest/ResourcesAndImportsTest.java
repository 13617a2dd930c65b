package com.dc.esb.rest;

import static com.dc.esb.rest.RestResourcesTest.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.data.FieldAttr;
import com.dc.eai.data.FieldType;
import com.dc.esb.flowcontrol.impl.util.TokenTools;
import com.dc.esb.monitor.impls.beans.MetadataConfig;
import com.dc.esb.monitor.impls.beans.MetadataFile;
import com.dc.esb.monitor.impls.beans.ResultData;
import com.dc.esb.monitor.impls.messageprocess.MessageModel;
import com.dc.esb.monitor.impls.messageprocess.MsgProcessManager;
import com.dc.esb.monitor.impls.metadata.daoprocess.MetadataElementManager;
import com.dc.esb.monitor.impls.resource.JarBean;
import com.dc.esb.monitor.impls.resource.ResourcesManager;
import com.dc.esb.monitor.impls.resource.SharedResource;
import com.dc.esb.monitor.impls.server.LoadDBResourceInvoker;
import com.dc.esb.monitor.impls.server.LoadFileTransferConfig;
import com.dc.esb.monitor.impls.service.ImportZipSvc;
import com.dc.esb.monitor.impls.service.MetadataConfigSvc;
import com.dc.esb.monitor.impls.util.NewConvertUtil;
import com.dc.esb.monitor.interfaces.metadata.model.IMetadataNode;
import com.dc.esb.monitor.view.fileTransformMng.fileTransform.FileTransformDataBean;
import com.dc.esb.monitor.view.fileTransformMng.fileTransform.FileTransformMng;
import com.dc.esb.monitor.view.importZipResource.ProjectsLogBean;
import com.dc.esb.monitor.view.wsdlMng.WSDLImportBean;
import com.dc.esb.monitor.view.wsdlMng.WSDLImportMng;
import com.dc.esb.rest.model.DeploymentsModel;
import com.renribex.impls.esb.client.ConsumerClient;
import com.renribex.interfaces.esb.AdminServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.faces.application.FacesMessage;
import javax.faces.application.FacesMessage.Severity;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseStream;
import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File transfers, metadata configurations and imports, shared resources, message processors, the
 * project logs of a package import and a WSDL import, with IN, OUT and ROUTER running and the
 * console past its licence check ({@link RunningEsb}), its node the centre node with the in node
 * local_in: through the services that their screens' beans call (the screens themselves in ConsoleScreensTest),
 * the file transfer screen's bean itself with the messages it shows, and the REST metadata import.
 */
public class ResourcesAndImportsTest {

	private static final String ID = "h33a" + System.nanoTime() % 1000000;

	/** The messages a screen shows, in place of the faces context of its request. */
	static final List<String> shown = new ArrayList<String>();

	private static FacesContext context;

	@BeforeClass
	public static void start() throws Exception {
		RunningEsb.start();
		// local_in as node management stores it, a location of the console's node
		RunningEsb.db("update configurations set nodeid = ? where location = 'local_in'", RunningEsb.NODE);
		context = new Messages();
	}

	@AfterClass
	public static void stop() throws Exception {
		for (String table : new String[] { "esb_ftptransform where name", "esb_metadataconfig where configid", "esb_metadatafile where configid",
				"esb_sharedresource where resourceid", "ESB_PROJECTS where id", "esb_dbresource where projectid", "esb_msgprocessor where serviceid", "serviceinfo where serviceid", "baseservices where serviceid",
				"esb_projectslog where projectid", "protocolbind where projectid", "esb_runtime_service where projectid", "deployments where name",
				"metadata_manager where service_id", "metadata_type where service_id", "metadata_node where service_id" })
			RunningEsb.db("delete from " + table + " like concat(?, '%')", ID);
		if (context != null)
			context.release();
		RunningEsb.stop();
	}

	/** A task added, listed (the screen, the node's load), changed and deleted once IN took each change. */
	@Test
	public void aFileTransferIsAddedReadChangedAndDeleted() throws Exception {
		FileTransformMng screen = new FileTransformMng();
		screen.toAddPage();
		FileTransformDataBean task = screen.getDataBean();
		task.setName(ID);
		task.setFirstTime(new Date(System.currentTimeMillis() + 86400000L));
		task.setPeriod("60");
		task.setStatus("0");
		task.setHostName("127.0.0.1");
		task.setPort(2121);
		task.setUserName("ftp");
		task.setPassword("ftp");
		task.setDestPath("target/" + ID);
		task.setRemotePath("/out");
		task.setMatchRule("*.txt");
		task.setFileMatchImpl("com.dc.esb.filetransfer.impl.FilePostfixMatchImpl");
		task.setTransfer("ftp");
		task.setChannelId("demo_tcp");
		task.setServerId("demo_service");
		task.setEndDo("delete");
		shown.clear();
		assertEquals("listPage", screen.save());
		assertEquals(Arrays.asList("保存成功!"), shown);
		Properties loaded = TokenTools.packProps(new LoadFileTransferConfig().invoke(new byte[0], new Properties()));
		assertEquals("60", ((Properties) loaded.get(ID)).getProperty("period"));

		screen.getQueryBean().setName(ID);
		screen.query(null);
		assertEquals(1, screen.getDataBeans().size());
		screen.getDataBeans().get(0).setSelected(true);
		assertEquals("infoPage", screen.toEditPage());
		screen.getDataBean().setPeriod("120");
		assertEquals("listPage", screen.save());
		assertEquals("120", first("select period from esb_ftptransform where name = ?", ID));

		for (FileTransformDataBean each : screen.getDataBeans())
			each.setSelected(ID.equals(each.getName()));
		shown.clear();
		screen.confirmDelete(null);
		assertEquals(Arrays.asList("删除成功！"), shown);
		assertEquals(null, first("select name from esb_ftptransform where name = ?", ID));
	}

	/** A transformer's configuration with its file; a service's metadata imported as an SDA package, also from a document that opens with a comment. */
	@Test
	public void metadataConfigsAndImportsAreStored() throws Exception {
		MetadataConfigSvc svc = new MetadataConfigSvc();
		MetadataConfig config = new MetadataConfig();
		config.setConfigId(ID);
		config.setType("IN");
		config.setService(ID);
		MetadataFile file = new MetadataFile();
		file.setConfigId(ID);
		file.setName(ID + ".xml");
		file.setLocation("local_in");
		file.setContent("<a/>");
		config.setMetadataFiles(new ArrayList<MetadataFile>(Arrays.asList(file)));
		assertEquals(null, svc.addMetadataConfig(config));
		assertEquals(1, svc.queryMetadataConfig(config).size());
		MetadataConfig stored = svc.getMetadataConfig(config);
		assertEquals("<a/>", stored.getMetadataFiles().get(0).getContent());
		stored.setChannel("c1");
		assertEquals(null, svc.updateMetadataConfig(stored));
		assertEquals("c1", svc.getMetadataConfig(config).getChannel());
		assertEquals(null, svc.deleteMetadataConfig(config));
		assertEquals(null, first("select name from esb_metadatafile where configid = ?", ID));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream entries = new ZipOutputStream(zip);
		for (String[] entry : new String[][] { { "metadata.xml", "<metadata/>" }, { ID + ".xml", "<" + ID + "><REQ><a>1</a></REQ></" + ID + ">" } }) {
			entries.putNextEntry(new ZipEntry(entry[0]));
			entries.write(entry[1].getBytes("UTF-8"));
		}
		entries.close();
		String body = new java.util.Scanner(MonitorResourcesTest.upload("metadata/addMetadataWithZIP", ID, zip.toByteArray()).getInputStream(), "UTF-8")
				.useDelimiter("\\A").next();
		assertTrue(body, body.contains("导入成功"));
		assertEquals(RunningEsb.NODE, first("select nodeid from metadata_manager where service_id = ?", ID));
		assertEquals("xml", first("select filetype from metadata_node where node_path = '/REQ[0]/a[0]' and service_id = ?", ID));
		IMetadataNode request = new MetadataElementManager().queryMetadataElementFromDB(ID)[0].getRootMetadataNode();
		assertEquals("a", ((IMetadataNode) ((IMetadataNode) request.getChildNodeList().get(0)).getChildNodeList().get(0)).getNodeName());

		// a document that opens with a comment is stored under its root element's name
		zip.reset();
		entries = new ZipOutputStream(zip);
		for (String[] entry : new String[][] { { "metadata.xml", "<metadata/>" }, { ID + "c.xml", "<!-- exported -->\n<" + ID + "c><REQ><a>1</a></REQ></" + ID + "c>" } }) {
			entries.putNextEntry(new ZipEntry(entry[0]));
			entries.write(entry[1].getBytes("UTF-8"));
		}
		entries.close();
		MonitorResourcesTest.upload("metadata/addMetadataWithZIP", ID + "c", zip.toByteArray()).getInputStream().close();
		assertEquals("xml", first("select filetype from metadata_node where node_path = '/REQ[0]/a[0]' and service_id = ?", ID + "c"));
	}

	/** IN answers a metadata files request that holds no file list with its error, not with success. */
	@Test
	public void aMetadataFilesRequestWithoutFilesIsAnsweredWithItsError() throws Exception {
		Properties headers = new Properties();
		headers.setProperty("MXSD_MSG_TYPE", "ADMIN_MESSAGE");
		headers.setProperty("MXSD_DISTINCT_TO", "local_in");
		headers.setProperty("MXSD_ADMIN_SUB_TYPE", "ADD_METADATA_CONFIG_FILE");
		CompositeData request = new CompositeData();
		Field service = new Field(new FieldAttr(FieldType.FIELD_STRING, 50));
		service.setValue(ID);
		request.addField("service", service);
		byte[] reply = ConsumerClient.getInstance().send("SystemAdminService", new NewConvertUtil().pack(request), 30000, headers);
		assertEquals("ERROR", new ResultData(new NewConvertUtil().unpack(reply)).getResultType());
	}

	/** A jar uploaded, read, replaced and removed; a processor with its base service likewise. */
	@Test
	public void resourcesAndProcessorsAreAddedReadUpdatedAndDeleted() throws Exception {
		ResourcesManager resources = new ResourcesManager();
		SharedResource jar = new SharedResource();
		jar.setResourceid(ID + ".jar");
		jar.setContent("v1".getBytes());
		assertTrue(resources.uploadResource(jar));
		boolean listed = false;
		for (SharedResource each : resources.getResources(null))
			listed |= jar.getResourceid().equals(each.getResourceid());
		assertTrue(listed);
		jar.setContent("v2".getBytes());
		assertTrue(resources.updateResource(jar));
		assertEquals("v2", new String(resources.getResource(ID + ".jar").getContent()));
		// the jar screen's delete is enabled only while a jar is ticked
		JarBean screen = new JarBean();
		assertTrue(screen.isDeleteDisabled());
		for (SharedResource each : screen.getList())
			each.setCheck(jar.getResourceid().equals(each.getResourceid()));
		assertFalse(screen.isDeleteDisabled());
		assertTrue(resources.removeResource(ID + ".jar"));
		assertEquals(null, resources.getResource(ID + ".jar"));

		MsgProcessManager processors = new MsgProcessManager();
		MessageModel processor = new MessageModel();
		processor.setMessageProcessServiceId(ID);
		processor.setContainerConfig("local_in");
		processor.setMessageType("8583");
		processor.setMessageProcessType("PACK");
		processor.setMessageProcessRule("<rule/>");
		processor.setServiceExpr("xpath:/a/b");
		assertTrue(processors.addMsgProcessor(processor));
		assertEquals("BASE", first("select servicetype from serviceinfo where serviceid = ?", ID));
		listed = false;
		for (MessageModel each : processors.getProcessors(null))
			listed |= ID.equals(each.getMessageProcessServiceId());
		assertTrue(listed);
		MessageModel stored = processors.getProcessor(ID);
		assertEquals("xpath:/a/b", stored.getServiceExpr());
		stored.setMessageProcessRule("<rule2/>");
		assertTrue(processors.updateMsgProcessor(stored));
		assertEquals("<rule2/>", processors.getProcessor(ID).getMessageProcessRule());
		assertTrue(processors.deleteMsgProcessor(ID));
		assertEquals(null, processors.getProcessor(ID));
	}

	/** A processor whose row cannot be stored (its type longer than its column) leaves no service behind, so it is added once corrected. */
	@Test
	public void aProcessorThatFailedToStoreIsAddedOnceCorrected() throws Exception {
		MessageModel processor = new MessageModel();
		processor.setMessageProcessServiceId(ID + "f");
		processor.setContainerConfig("local_in");
		processor.setMessageType("8583_of_a_type_longer_than_its_column");
		processor.setMessageProcessType("PACK");
		processor.setMessageProcessRule("<rule/>");
		try {
			new MsgProcessManager().addMsgProcessor(processor);
			fail("stored");
		} catch (AdminServiceException expected) {
		}
		processor.setMessageType("8583");
		assertTrue(new MsgProcessManager().addMsgProcessor(processor));
	}

	/** The data sources that a node's containers load are each project's own. */
	@Test
	public void eachProjectLoadsItsOwnDataSources() throws Exception {
		for (String project : new String[] { ID + "x", ID + "y" }) {
			RunningEsb.db("insert into ESB_PROJECTS (id, name, nodeid) values (?, '" + project + "', '" + RunningEsb.NODE + "')", project);
			RunningEsb.db("insert into esb_dbresource (id, dbresourcename, projectid, nodeid, content) values (?, '" + project + "ds', '" + project
					+ "', '" + RunningEsb.NODE + "', 'x')", project);
		}
		Map<?, Map<?, ?>> loaded = (Map<?, Map<?, ?>>) new ObjectInputStream(new ByteArrayInputStream(new LoadDBResourceInvoker().invoke(new byte[0], null))).readObject();
		assertEquals(Collections.singleton(ID + "xds"), loaded.get(ID + "x").keySet());
	}

	/** A package's failed resource logged, listed by project and cleared; its protocols; a WSDL and a deployment that the import checkers read. */
	@Test
	public void projectLogsProtocolsAndWsdlOfImports() throws Exception {
		ImportZipSvc svc = new ImportZipSvc();
		for (String project : new String[] { ID, ID + "b" }) {
			ProjectsLogBean failed = new ProjectsLogBean();
			failed.setProjectid(project);
			failed.setNodeid(RunningEsb.NODE);
			failed.setName("ch1");
			failed.setResourcetype("channel");
			failed.setOpttype("1");
			failed.setOptdate(new Date());
			failed.setMsg("first");
			svc.addErrorProjectLog(failed);
			failed.setMsg("again");
			svc.addErrorProjectLog(failed);
		}
		List<ProjectsLogBean> logs = svc.getProjectLogByPid(ID, "1");
		assertEquals(1, logs.size());
		assertEquals("again", logs.get(0).getMsg());
		RunningEsb.db("insert into protocolbind (protocolid, nodeid, projectid) values (?, 'center', '" + ID + "')", ID + "tcp");
		RunningEsb.db("insert into esb_runtime_service (serviceid, projectid, nodeid) values (?, '" + ID + "', 'center')", ID);
		assertEquals(1, svc.getImportResource(1, ID).size());
		assertTrue(svc.undeployInterface(ID));
		assertEquals(null, first("select serviceid from esb_runtime_service where projectid = ?", ID));
		assertTrue(svc.clearLogsAndPublicResources(ID));
		assertEquals(0, svc.getProjectLogByPid(ID, null).size());
		assertEquals(1, svc.getProjectLogByPid(ID + "b", null).size());

		RunningEsb.db("insert into metadata_manager (service_id, nodeid) values (?, 'center')", ID);
		File wsdl = File.createTempFile(ID, ".zip");
		Files.write(wsdl.toPath(), "wsdl".getBytes());
		WSDLImportMng mng = new WSDLImportMng();
		mng.updateWSDL(ID + ".zip", wsdl.getPath(), ID);
		WSDLImportBean query = new WSDLImportBean();
		query.setName(ID + ".zip");
		query.setNodeid(RunningEsb.NODE);
		assertEquals("wsdl", new String(mng.getWSDL(query).get(0).getContent()));
		RunningEsb.db("insert into serviceinfo (serviceid, servicetype, contribution, location) values (?, 'BUSS', '" + ID + "c', 'local_out')", ID);
		RunningEsb.db("insert into deployments (name, location, nodeid, serviceimpl) values (?, 'local_out', 'center', 'com.dc.esb.container.service.DefaultBusinessService')", ID + "c");
		DeploymentsModel deployment = new DeploymentsModel();
		deployment.setName(ID);
		deployment.setNodeid(RunningEsb.NODE);
		assertEquals("com.dc.esb.container.service.DefaultBusinessService", mng.getDeployments(deployment).get(0).getServiceimpl());
		wsdl.delete();
	}

	/** The current faces context of the test's thread: keeps the messages a screen shows. */
	static class Messages extends FacesContext {
		Messages() {
			setCurrentInstance(this);
		}

		public void addMessage(String clientId, FacesMessage message) {
			shown.add(message.getSummary());
		}

		public javax.faces.application.Application getApplication() { return null; }
		public Iterator<String> getClientIdsWithMessages() { return null; }
		public ExternalContext getExternalContext() { return null; }
		public Severity getMaximumSeverity() { return null; }
		public Iterator<FacesMessage> getMessages() { return null; }
		public Iterator<FacesMessage> getMessages(String clientId) { return null; }
		public RenderKit getRenderKit() { return null; }
		public boolean getRenderResponse() { return false; }
		public boolean getResponseComplete() { return false; }
		public ResponseStream getResponseStream() { return null; }
		public void setResponseStream(ResponseStream stream) { }
		public ResponseWriter getResponseWriter() { return null; }
		public void setResponseWriter(ResponseWriter writer) { }
		public UIViewRoot getViewRoot() { return null; }
		public void setViewRoot(UIViewRoot root) { }
		public void release() { setCurrentInstance(null); }
		public void renderResponse() { }
		public void responseComplete() { }
	}
}
