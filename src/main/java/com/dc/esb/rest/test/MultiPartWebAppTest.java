/*
 * Posts a multipart form to the addBusinessServiceWithJar REST endpoint of a server on the local
 * machine. The form carries a jar file and a "data" text read by JerseyClient.readFile. The
 * instance method and main build the same request in two ways. The instance method adds
 * FormDataBodyPart objects on the shared client. main uses a new client, form fields, a
 * FileDataBodyPart and an extra "comment" field.
 */
package com.dc.esb.rest.test;

import java.io.File;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

public class MultiPartWebAppTest {
	/**
	 * Shared by every call of testAddBusinessServiceWithJar, so each call registers the feature
	 * again on the same client.
	 */
	Client client = ClientBuilder.newClient(); 
	public void testAddBusinessServiceWithJar(){
		 // MultiPartFeature must be registered before the target is created from the client, or the
		 // target has no writer for FormDataMultiPart bodies.
		 client.register(MultiPartFeature.class);
		WebTarget target = client.target("http://127.0.0.1:8081/esbconsole/rest/").path("service/addBusinessServiceWithJar");
		 //文件传送就用这个类FormDataMultiPart
		 FormDataMultiPart mp = new FormDataMultiPart();
		 File f = new File("C:/S_business_001.jar");
		  FormDataBodyPart p = new FormDataBodyPart("file",
                  f,
                  MediaType.MULTIPART_FORM_DATA_TYPE);
		  FormDataBodyPart d = null;
		try {
			// If reading the text file fails, the exception is only printed and d stays null when
			// it is added to the form below.
			d = new FormDataBodyPart("data", JerseyClient.readFile(new File("E:/c.txt")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		  mp.bodyPart(p);
		  mp.bodyPart(d);
		  Response response = target.request().post(Entity.entity(mp, MediaType.MULTIPART_FORM_DATA_TYPE), Response.class);
	}
	
	
	public static void main(String[] args) {
		Client client = ClientBuilder.newClient(); 
		client.register(MultiPartFeature.class);
		WebTarget target = client.target("http://127.0.0.1:8081/esbconsole/rest/");

		File file = new File("C:/S_business_001.jar");
		FormDataMultiPart form =new FormDataMultiPart();
		form.field("comment", "test");
		form.bodyPart(new FileDataBodyPart("file", file, MediaType.MULTIPART_FORM_DATA_TYPE));
		try {
			// In main a failed read is only printed, and the form is posted without its "data"
			// field.
			form.field("data", JerseyClient.readFile(new File("E:/c.txt")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The two path segments join onto the base URL to give the same endpoint the instance
		// method targets.
		Response response = target.path("service").path("addBusinessServiceWithJar").request().post(Entity.entity(form, MediaType.MULTIPART_FORM_DATA_TYPE),Response.class);
		
	}
	
}
