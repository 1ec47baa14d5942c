/*
 * Holds a signature value and a mandatory flag for one form item. The signature is created on
 * first access, while the flag is loaded from and written to an XML property and copied onto
 * clones. The value is exposed as a string, and an unset or empty signature reads as "" in
 * getValueObject. When the signature control reports an update, the value-changed notification is
 * queued on the item's own single background thread, so notifications run one at a time in the
 * order they were queued.
 */
package com.renvaro.forms.formitems;

import com.renvaro.common.SignatureValue;
import com.renvaro.business.forms.values.FormValue;
import com.renvaro.business.forms.values.TaskBase;
import com.renvaro.forms.controls.SignatureControl;
import com.renvaro.forms.formitems.validators.FormItemValidator;
import com.renvaro.forms.formitems.validators.SignatureValidator;
import com.renvaro.forms.structure.FormItem;
import com.renvaro.forms.structure.FormItemInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureFormItem extends ValuedFormItem implements
		SignatureControl.UpdatedListener {
	/**
	 * Each item gets its own single-thread executor, so notifications queued by onUpdated run in
	 * order, away from the caller's thread.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	public static final String IsMandatoryPropertyName = "IsMandatory";

	public static final String FormItemType = "Signature";

	private boolean mandatory;

	private SignatureValue signature;

	public static final String DisplayName = "Signature";

	public SignatureFormItem(String caption, FormItemInfo info) {
		super(caption, info);
	}

	@Override
	public String getTypeName() {
		return FormItemType;
	}

	@Override
	public String getDisplayTypeName() {
		return DisplayName;
	}

	@Override
	public String getUnderlyingTypeName() {
		return "signature";
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean value) {
		// Only a real change stores the flag and raises the property-changed event, so setting the
		// same value twice fires nothing.
		if (value != this.mandatory) {
			this.mandatory = value;
			onPropertyChanged(IsMandatoryPropertyName);
		}
	}

	public SignatureValue getSignature() {
		// Created on first use so callers of getSignature never see null; getValueObject reads the
		// field directly and handles null itself.
		if (signature == null)
			signature = new SignatureValue();
		return signature;
	}

	public boolean isEmpty() {
		return getSignature().isEmpty();
	}

	@Override
	public void setValue(FormValue formValue) {
		boolean isNull = formValue.isNull();

		// A null form value leaves the current signature unchanged rather than clearing it.
		if (!isNull) {
			TaskBase v = toTaskBase(formValue);

			signature = new SignatureValue(v.getValue());
		}
	}

	@Override
	protected String getValueString() {
		SignatureValue sv = getSignature();
		return sv.toString();
	}

	@Override
	public String toString() {
		return DisplayName;
	}

	@Override
	protected FormItemValidator createValidator() {
		return new SignatureValidator(this);
	}

	@Override
	protected void loadProperty(String name, String value) {
		super.loadProperty(name, value);

		// The stored property name is "isMandatory", which toElement also writes, while the change
		// event uses IsMandatoryPropertyName.
		if (name.equals("isMandatory"))
			this.setMandatory(Boolean.parseBoolean(value));
	}

	@Override
	protected Element toElement() {
		Element el = super.toElement();

		Document doc = el.getOwnerDocument();

		el.appendChild(createPropertyElement(doc, "isMandatory", Boolean
				.toString(isMandatory())));

		return el;
	}

	@Override
	public FormItem clone() {
		SignatureFormItem clone = (SignatureFormItem) super.clone();

		// Set through setMandatory, so the clone raises a property-changed event only when its
		// flag differs from this item's.
		clone.setMandatory(this.isMandatory());

		return clone;
	}

	@Override
	public Object getValueObject() {
		return signature == null || signature.isEmpty() ? "" : signature.toString();
	}

	@Override
	public void setValueObject(Object value) {
		// The value must be non-null, because toString is called on it.
		this.signature = new SignatureValue(value.toString());
	}

	@Override
	public Class getValueType() {
		return String.class;
	}

	@Override
	public void onUpdated() {
		// Returns at once; notifyValueChanged runs later on the executor thread.
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				notifyValueChanged();
			}
		});
	}
}
