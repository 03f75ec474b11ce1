/*
 * Extends Hadoop's Configuration with two ways to save the held properties to a file on a Hadoop
 * file system. Both writers first move any existing file aside under a unique backup name, then
 * create the file with 0755 permission and write UTF-8 XML. writeXml uses Configuration's own
 * serializer, while writeXmlIdented builds a DOM tree in getXMLDocument and prints it indented.
 * Instances skip Hadoop's default resources, so only properties that were set or added get
 * written.
 */
package com.ralnoro.access.hadoop.ep.config;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Common methods for Configuration objects.
 *
 */
public abstract class AbstractConfiguration extends Configuration {
   
   /**
    * Octal 0644 is owner read and write with read-only access for group and others; 0755 gives the
    * owner read, write and execute and everyone else read and execute, and is the permission both
    * writers apply.
    */
   public static final FsPermission FILE_PERMISSION_0644 = FsPermission.createImmutable((short) 0644);
   public static final FsPermission FILE_PERMISSION_0755 = FsPermission.createImmutable((short) 0755);

   public AbstractConfiguration() {
      // Passing false stops Configuration from loading its default resources, so the object starts
      // empty.
      super(false);
   }

   public void writeXml(Configuration masterConfig, String configFileName) throws IOException {
      Writer writer = null;
      FileSystem fs = FileSystem.get(masterConfig);
      Path configPath = new Path(configFileName);
      // An existing file is renamed, not overwritten: out.xml, for example, becomes
      // out.xml.<random UUID>.bak, and the random UUID keeps repeated writes from colliding with
      // earlier backups.
      if (fs.exists(configPath)) {
         UUID uuid = UUID.randomUUID();
         fs.rename(configPath, new Path(configFileName + "." + uuid + ".bak"));
      }
      try {
         // The static FileSystem.create makes the file and then applies the given permission to
         // it.
         FSDataOutputStream out = FileSystem.create(fs, configPath, new FsPermission(FILE_PERMISSION_0755));
         writer = new OutputStreamWriter(out, "UTF-8");
         this.writeXml(writer);
      }
      finally {
         if (writer != null) writer.close();
      }
   }
   public void writeXmlIdented(Configuration masterConfig, String configFileName) throws IOException {
      FileSystem fs = null;
      if(configFileName.startsWith("file://")) {
         fs = FileSystem.getLocal(masterConfig).getRawFileSystem();
      } else {
         fs = FileSystem.get(masterConfig);
      }
      Path configPath = new Path(configFileName);
      if (fs.exists(configPath)) {
         UUID uuid = UUID.randomUUID();
         fs.rename(configPath, new Path(configFileName + "." + uuid + ".bak"));
      }
      
      FSDataOutputStream out = FileSystem.create(fs, configPath, new FsPermission(FILE_PERMISSION_0755));
      Writer writer = new OutputStreamWriter(out, "UTF-8");
      try {
          Document doc = getXMLDocument();
          DOMSource source = new DOMSource(doc);
          StreamResult result = new StreamResult(writer);
          TransformerFactory transFactory = TransformerFactory.newInstance();
          Transformer transformer = transFactory.newTransformer();
          transformer.setOutputProperty(OutputKeys.INDENT, "yes");
          // INDENT alone leaves the step size to the processor, so this processor-specific
          // property sets two spaces per level.
          transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
          transformer.transform(source, result);
      }
      catch (TransformerException te) {
          te.printStackTrace();
          // The stack trace is printed, then the error is rethrown wrapped in IOException to match
          // the method's declared exception.
          throw new IOException(te);
      }
      finally {
          writer.close();
      }
  }
  
  private Document getXMLDocument() throws IOException {
      //Create the document object
      Document theDocument = null;
      try {
         theDocument =
             DocumentBuilderFactory.newInstance().
                 newDocumentBuilder().newDocument();
      } catch (ParserConfigurationException pe) {
         throw new IOException(pe);
      }
      DateFormat dateFormat = new SimpleDateFormat("E MM/dd/yyyy 'at' hh:mm:ss a zzz");
      Date date = new Date();
      Comment comment = theDocument.createComment(" Autogenerated by SAS Embedded Process for Hadoop version 94.3.0 on " +
                                                            dateFormat.format(date) + " ");
      //Create the root element 
      Element configurationElement = theDocument.createElement("configuration");
      // The root must be attached first, because insertBefore is called on its parent, the
      // document node, to place the timestamp comment ahead of the root element.
      theDocument.appendChild(configurationElement);
      configurationElement.getParentNode().insertBefore(comment,configurationElement);
      Map.Entry<String, String> entry = null;
      String name=null, value=null;
      Element propertyNode=null, nameNode=null, valueNode=null;
      Iterator<Map.Entry<String, String>> it = this.iterator();
      // Each entry becomes one property element holding name and value children; the text is
      // escaped when serialized, and entries follow the iterator's order with no sorting.
      while(it.hasNext()) {
         entry = it.next();
         name=entry.getKey();
         value=entry.getValue();

         propertyNode = theDocument.createElement("property");
         configurationElement.appendChild(propertyNode);

         nameNode = theDocument.createElement("name");
         nameNode.appendChild(theDocument.createTextNode(name));
         propertyNode.appendChild(nameNode);

         valueNode = theDocument.createElement("value");
         valueNode.appendChild(theDocument.createTextNode(value));
         propertyNode.appendChild(valueNode);
      }
      return theDocument;
   } 
}
