/*
 * Represents a task whose value is an XML string: a root element named Value that carries status
 * and taskId attributes. The first constructor builds that element from a title, id and status and
 * serializes it into the value. The second copies an existing task and parses its value back to
 * recover the status and id. Null fields are written as empty attributes, and an empty attribute
 * reads back as NotStarted for the status and a null id, so the two constructors round-trip.
 */
package com.renvaro.forms.formitems.tasks;

import com.renvaro.common.StringUtils;
import com.renvaro.business.forms.values.TaskBase;
import com.renvaro.business.forms.exceptions.InvalidTaskXmlException;
import com.renvaro.forms.structure.TaskStatus;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlTask extends TaskBase {

	private UUID taskId;
	private TaskStatus status;

	public UUID getTaskId() {
		return taskId;
	}

	public void setTaskId(UUID taskId) {
		this.taskId = taskId;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	private TaskStatus parseStatus(String statusString) {
		// A null or empty string maps to NotStarted; any other text must exactly match a
		// TaskStatus constant name, or valueOf throws IllegalArgumentException.
		return StringUtils.isNullOrEmpty(statusString) ? TaskStatus.NotStarted
				: TaskStatus.valueOf(statusString);

	}

	public XmlTask(String title, UUID taskId, TaskStatus status) {
		setTitle(title);
		setType("task");
		this.setTaskId(taskId);
		this.setStatus(status);

		// The root element is serialized on its own with a default identity Transformer, and the
		// resulting string becomes the task's value.
		try {
			Element e = buildXml();

			DOMSource d = new DOMSource(e);
			StringWriter sw = new StringWriter();
			StreamResult r = new StreamResult(sw);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t = tf.newTransformer();
			t.transform(d, r);

			String xml = sw.toString();

			setValue(xml);
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}

	}

	public XmlTask(TaskBase t) {
		setTitle(t.getTitle());

		setType(t.getType());

		setValue(t.getValue());

		// An empty or null value skips parsing, which leaves status and taskId null.
		if (!StringUtils.isNullOrEmpty(getValue())) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// External entity resolution is turned off where the parser supports these
				// features; a parser that rejects them still parses with its own defaults.
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
					// the parser does not support these features
				}

				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(new InputSource(
						new StringReader(getValue())));

				Element valueElement = (Element) document.getFirstChild();

				// getAttribute returns an empty string for a missing attribute, so a missing
				// status becomes NotStarted and a missing taskId leaves the id unset.
				String statusString = valueElement.getAttribute("status");

				String taskIdString = valueElement.getAttribute("taskId");

				if (statusString != null)
					this.setStatus(parseStatus(statusString));

				// A non-empty id that is not a valid UUID makes UUID.fromString throw
				// IllegalArgumentException, which the catches below do not convert.
				if (taskIdString != null && !StringUtils.isNullOrEmpty(taskIdString))
					this.setTaskId(UUID.fromString(taskIdString));

			} catch (ParserConfigurationException e) {
				// Each parser failure becomes InvalidTaskXmlException, with the parser message
				// appended straight after the colon.
				throw new InvalidTaskXmlException("The task XML is invalid:"
						+ e.getMessage());
			} catch (SAXException e) {
				throw new InvalidTaskXmlException("The task XML is invalid:"
						+ e.getMessage());
			} catch (IOException e) {
				throw new InvalidTaskXmlException("The task XML is invalid:"
						+ e.getMessage());
			}
		}
	}

	private Element buildXml() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.newDocument();

			String valueName = "Value";

			Element root = doc.createElement(valueName);
			// A null status or id is written as an empty attribute, for example status="", which
			// the copying constructor reads back as NotStarted.
			root.setAttribute("status", this.getStatus() != null ? this
					.getStatus().toString() : "");
			root.setAttribute("taskId", this.getTaskId() != null ? this
					.getTaskId().toString() : "");

			return root;
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}
}
