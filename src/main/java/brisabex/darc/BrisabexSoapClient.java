/*
 * Talks to a SOAP 1.2 service over HTTP POST: each public call builds an envelope by string
 * concatenation, sends it through postEnvelope, and turns the reply into a Form, a
 * TransactionResult or a plain string. The parameters link the calls: getTRequestId yields a
 * request id, getInfo returns the Form a transaction needs, and doTransaction sends both back,
 * with the Form as form_addons. Form.parse walks its reply with a pull parser keyed on element
 * depth, while TransactionResult.parse extracts values by tag name.
 */
package brisabex.darc;

import android.util.Xml;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import app.util.ServiceHolder;
import app.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class BrisabexSoapClient {
	/**
	 * Endpoint every envelope is posted to; it is public, so callers may repoint a client before
	 * calling.
	 */
	public String serviceUrl;
	/**
	 * Used as both connection and socket read timeout on every post; 30000 means 30 seconds each.
	 */
	public int timeoutMs;

	public BrisabexSoapClient() {
		serviceUrl = ATRecargaApp.getInstance().getTransactUrl(ATRecargaApp.Platform.default_platform);
		timeoutMs = 30000;
	}	
	
	/* Realiza el envio de una transacción */
	public TransactionResult doTransaction(String TRequestID, String username, String skuCode, String opAccount, float monto, Form form) throws IOException {
		// A null form sends no form_addons element at all.
		String formAddOns = (form != null) ? form.toAddonsXml() : "";
		// Text values go through Utils.escapeXml, but monto is appended with Float.toString, so
		// 50f is sent as 50.0, 12.5f as 12.5 and 10000000f as 1.0E7.
		String body = "<?xml version='1.0' encoding='utf-8'?>"
			+ "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
			+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
			+ "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"
			+ "  <soap12:Body>"
			+ "    <DoT xmlns='http://tempuri.org/'>"
			+ "      <TRequestID>" + Utils.escapeXml(TRequestID) + "</TRequestID>"
			+ "      <username>" + Utils.escapeXml(username) + "</username>"
			+ "      <skuCode>" + Utils.escapeXml(skuCode) + "</skuCode>"
			+ "      <op_account>" + Utils.escapeXml(opAccount) + "</op_account>"
			+ "      <monto>" + monto + "</monto>"
			+ formAddOns
			+ "    </DoT>"
			+ "  </soap12:Body>"
			+ "</soap12:Envelope>"
		;

		// A reply whose transaction_id or rcode isn't numeric makes TransactionResult.parse throw
		// NumberFormatException.
		String response = postEnvelope(body);
		return TransactionResult.parse(response);
	}


	/* Verifica la transaction cuyo TRequestID es especificado.*/
	public TransactionResult checkTransaction(String TRequestID, String username) throws IOException {
		String body = "<?xml version='1.0' encoding='utf-8'?>"
			+ "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
			+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
			+ "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"
			+ "  <soap12:Body>"
			+ "    <CheckTransaction xmlns='http://tempuri.org/'>"
			+ "      <TRequestID>" + Utils.escapeXml(TRequestID) + "</TRequestID>"
			+ "      <username>" + Utils.escapeXml(username) + "</username>"
			+ "    </CheckTransaction>"
			+ "  </soap12:Body>"
			+ "</soap12:Envelope>"
		;
		
		String response = postEnvelope(body);
		return TransactionResult.parse(response);
	}


	/* Obtiene los datos que se ingresan en el formulario de una transacción */
	public Form getInfo(String username, String password, String licence, String skuCode, String opAccount, String xmlDevData) throws Exception {
    	// Unlike doTransaction, this call sends password and licence; xmlDevData is escaped and
    	// sent as element text, not as nested XML.
    	String body = "<?xml version='1.0' encoding='utf-8'?>"
            + "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
            + "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
            + "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"
            + "  <soap12:Body>"
            + "    <GetInfo xmlns='http://tempuri.org/'>"
            + "      <username>" + Utils.escapeXml(username) + "</username>"
            + "      <password>" + Utils.escapeXml(password) + "</password>"
            + "      <licence>" + Utils.escapeXml(licence) + "</licence>"
            + "      <skuCode>" + Utils.escapeXml(skuCode) + "</skuCode>"
            + "      <op_account>" + Utils.escapeXml(opAccount) + "</op_account>"
            + "      <xmlDevData>" + Utils.escapeXml(xmlDevData) + "</xmlDevData>"
            + "    </GetInfo>"
            + "  </soap12:Body>"
            + "</soap12:Envelope>";

		String response = postEnvelope(body);
		return Form.parse(response);
	}

	/* Obtiene un TRequestID generado por el servidor */
    public String getTRequestId(String username, String password, String licence) throws IOException {
        String body = "<?xml version='1.0' encoding='utf-8'?>"
            + "<soap12:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
            + "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
            + "xmlns:soap12='http://www.w3.org/2003/05/soap-envelope'>"
            + "  <soap12:Body>"
            + "    <GetTRequestID xmlns='http://tempuri.org/'>"
            + "      <username>" + Utils.escapeXml(username) + "</username>"
            + "      <password>" + Utils.escapeXml(password) + "</password>"
            + "      <licence>" + Utils.escapeXml(licence) + "</licence>"
            + "    </GetTRequestID>"
            + "  </soap12:Body>"
            + "</soap12:Envelope>"
		;

		String result = postEnvelope(body);
		return Utils.extractTagValue(result, "GetTRequestIDResult");
	}

	public String formToXml(Form form) {
		if (form == null)
			return "";
			
		return form.toXml();
	}

	/**
	 * Posts the envelope to serviceUrl and returns the raw response body as a string, without
	 * checking the HTTP status.
	 */
	private String postEnvelope(String body) throws IOException {
		HttpClient client = ServiceHolder.getService();

		// Failures while setting timeouts are swallowed, so the post still goes out with whatever
		// timeouts the client already had.
		try {
			HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutMs);
			HttpConnectionParams.setSoTimeout(client.getParams(), timeoutMs);
		} catch (Exception ignored) {}

		HttpPost req = new HttpPost(serviceUrl);
		req.setHeader("Content-Type", "application/soap+xml; charset=utf-8");
		
		AbstractHttpEntity reqBody = new StringEntity(body, StandardCharsets.UTF_8);
		reqBody.setContentType("text/xml");
		req.setEntity(reqBody);

		return EntityUtils.toString(client.execute(req).getEntity());
	}

	// ----------------------------------------------------------------------
	// Clases requeridas para exponer datos
	// ----------------------------------------------------------------------
	
	public static class Form {
		public int moduleId = 0;
		/**
		 * Raw list of FormElement; it stays null until parse meets an m_form start tag, and both
		 * serialisers iterate it directly, so it must be set before they run.
		 */
		public List/*FormElement*/ elements = null;
		public String xmlDevData = "";

		/**
		 * Builds the fragment doTransaction embeds: per element its type, escaped name and value,
		 * readonly flag, and either its options or its input limits.
		 */
		public String toAddonsXml() {
			StringBuilder ret = new StringBuilder();
			
			ret.append("<form_addons>");
			ret.append("<m_moduleId>").append(this.moduleId).append("</m_moduleId>");
			ret.append("<m_form>");
			{
				for (Object e : this.elements) {
					FormElement elem = (FormElement) e;
					
					ret.append("<element>");
						ret.append("<m_eType>").append(elem.type).append("</m_eType>");
						ret.append("<m_name>").append(Utils.escapeXml(elem.name)).append("</m_name>");
						ret.append("<m_value>").append(Utils.escapeXml(elem.value)).append("</m_value>");
						ret.append("<m_readonly>").append(elem.readonly).append("</m_readonly>");
						
						// The branch decides which sub-object is read: select elements need select
						// set, any other type needs input set, as parse creates them from the
						// m_select or m_input tags.
						if (elem.type == ElementType.select) {
							ret.append("<m_select>");
								ret.append("<m_options>");
								if(elem.select.options != null)
								for (FormOption opt : (List<FormOption>) elem.select.options) {
									ret.append("<option>");
										ret.append("<m_text>").append(Utils.escapeXml(opt.text)).append("</m_text>");
										ret.append("<m_value>").append(Utils.escapeXml(opt.value)).append("</m_value>");
										ret.append("<m_amount>").append(opt.amount).append("</m_amount>");
									ret.append("</option>");
								}
								ret.append("</m_options>");
							ret.append("</m_select>");
						} else {
							ret.append("<m_input>");
								ret.append("<m_iType>").append(elem.input.inputType).append("</m_iType>");
								ret.append("<m_iMinValue>").append(elem.input.min).append("</m_iMinValue>");
								ret.append("<m_iMaxValue>").append(elem.input.max).append("</m_iMaxValue>");
							ret.append("</m_input>");
						}
					ret.append("</element>");
				}
			}
			ret.append("</m_form>");
			// Always an empty element, whatever the form's xmlDevData holds.
			ret.append("<xmlDevData />");
			ret.append("</form_addons>");
			
			return ret.toString();
		}
		
		/**
		 * Lists only name, value and type per element, with no limits, options or readonly flags.
		 */
		public String toXml() {
			StringBuilder ret = new StringBuilder("<form>");
			{
				ret.append("<m_moduleId>").append(moduleId).append("</m_moduleId>");
				ret.append("<m_form>");
				
				for (Object fe : elements) {
					FormElement formE = (FormElement) fe;
					// An input of type dinero writes dinero; select elements write the literal
					// select.
					String iType = (formE.type == ElementType.select) ? "select" : formE.input.inputType.toString();
					
					ret.append("<element><m_name>")
						.append(Utils.escapeXml(formE.name))
						.append("</m_name><m_value>")
						.append(Utils.escapeXml(formE.value))
						.append("</m_value><type>")
						.append(iType)
						.append("</type></element>");
				}
				
				ret.append("</m_form>");
			}
			
			ret.append("</form>");
			return ret.toString();		
		}

		/**
		 * Tracks only the depth and name of the last start or end tag; each text event is routed
		 * by that pair to the Form, the current element, its input or its current option.
		 */
		public static Form parse(String xml) throws Exception {
			Form form = new Form();
			
			InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(is, null);

                int eventType = parser.getEventType();
                String text = "";
                String tag = "";
                /* Profundidad de la ultima etiqueta de apertura o cierre */
                int depth = 0;
                // Element and option under construction: created at their start tags, appended to
                // their lists at the matching end tags.
                FormElement elem = null;
                FormOption opt = null;
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					try {
						if (eventType != XmlPullParser.START_TAG) {
							if (eventType != XmlPullParser.END_TAG) {
								if (eventType == XmlPullParser.TEXT) {
									text = parser.getText();

									// Depth 5 holds m_moduleId, m_form and xmlDevData; a
									// non-numeric module id throws NumberFormatException.
									if (depth == 5) {
										if (tag.equals("m_moduleId")) {
											form.moduleId = Integer.parseInt(text);
										} else if (tag.equals("xmlDevData")) {
											form.xmlDevData = text;
										}
									} else if (depth == 7 && elem != null) {
										if (tag.equals("m_eType")) {
											try {
												elem.type = ElementType.fromString(text);
											} catch (Exception e) {
												elem.type = ElementType.input;
											}
										} else if (tag.equals("m_name")) {
											elem.name = text;
										} else if (tag.equals("m_value")) {
											elem.value = text;
										} else if (tag.equals("m_readonly")) {
											elem.readonly = Boolean.parseBoolean(text);
										}
									} else if (depth == 8 && elem != null) {
										if (tag.equals("m_iType")) {
											elem.input.inputType = InputType.fromString(text);
										} else if (tag.equals("m_iMinValue")) {
											elem.input.min = Integer.parseInt(text);
										} else if (tag.equals("m_iMaxValue")) {
											elem.input.max = Integer.parseInt(text);
										}
									} else if (depth == 10 && elem != null) {
										if (tag.equals("m_text")) {
											opt.text = text;
										} else if (tag.equals("m_value")) {
											opt.value = text;
										} else if (tag.equals("m_amount")) {
											opt.amount = Float.parseFloat(text);
										}
									}
								}
							} else {
								// End tags also update depth and tag, so text that follows a
								// closing tag is matched against that closed tag's name.
								depth = parser.getDepth();
								tag = parser.getName();

								// Closing element at depth 6 commits the finished element; closing
								// option at depth 9 adds it to its select's list.
								if (depth == 6) {
									if (tag.equals("element")) {
										form.elements.add(elem);
										elem = null;
										opt = null;
									}
								} else if (depth == 9) {
									if (tag.equals("option")) {
										elem.select.options.add(opt);
										opt = null;
									}
								}
							}
						} else {
							// Start tags allocate what the text branch writes into: the element
							// list at m_form, a new element, its input or select, and a new
							// option.
							tag = parser.getName();
							depth = parser.getDepth();

							if (depth == 5) {
								if (tag.equals("m_form")) {
									form.elements = new ArrayList();
								}
							} else if (depth == 6) {
								if (tag.equals("element")) {
									elem = new FormElement();
									opt = null;
								}
							} else if (depth == 7) {
								if (tag.equals("m_input")) {
									elem.input = new FormInput();
								} else if (tag.equals("m_select")) {
									elem.select = new FormSelect();
									elem.select.options = new ArrayList();
									opt = null;
								}
							} else if (depth == 9) {
								if (tag.equals("option")) {
									opt = new FormOption();
								}
							}
						}

						eventType = parser.next();
					} catch (Throwable ex) {
						is.close();
						throw ex;
					}
				}
				
				is.close();
			} catch (Throwable ex) {
				is.close();
				throw ex;
			}
			
			return form;
		}//parse
	}//Form


	public static class FormElement {
		public ElementType type = ElementType.input;
		public String name = "";
		public String value = "";
		public Boolean readonly = false;
		public FormInput input = null;
		public FormSelect select = null;
	}


	public static class FormInput {
		public InputType inputType = InputType.texto;
		public int min = 0;
		public int max = 0;
	}


	public static class FormSelect {
		public List/*FormOption*/ options = new ArrayList();
	}


	public static class FormOption {
		public String text = "";
		public String value = "";
		public float amount = 0f;
	}

	public enum InputType {
		texto,
		numero,
		dinero,
		password,
		submit,
		fecha;
		
		/**
		 * Matches the constant name exactly and case-sensitively, so dinero resolves but Dinero
		 * throws.
		 */
		public static InputType fromString(String s) throws Exception {
			for (InputType t : values()) {
				if (t.toString().equals(s))
					return t;
			}
			throw new Exception("Opcion invalida de iType");
		}
	}

	public enum ElementType {
		input,
		select;
		
		/**
		 * Same exact-name lookup; Form.parse catches its failure and keeps input.
		 */
		public static ElementType fromString(String s) throws Exception {
			for (ElementType t : values()) {
				if (t.toString().equals(s))
					return t;
			}
			throw new Exception("Opcion invalida de elementType");
		}
	}

	public static class TransactionResult {
		public long transactionId = 0;
		public String xmlDevData = "";
		public String operatorAccount = "";
		public String authorization = "";
		public String detail = "";
		public String description = "";
		public ResultCode code = ResultCode.DESCONOCIDO;
		public List/*PrintData*/ printData = new ArrayList();

		public static TransactionResult parse(String xml) {
			TransactionResult result = new TransactionResult();
			
			// parseLong and parseInt throw NumberFormatException on non-numeric text, and nothing
			// here catches it.
			result.transactionId = Long.parseLong(Utils.extractTagValue(xml, "transaction_id"));
			result.code = ResultCode.fromString(Utils.extractTagValue(xml, "rcode"));
			result.description = Utils.extractTagValue(xml, "rcode_description");
			result.detail = Utils.extractTagValue(xml, "rcode_detail");
			result.operatorAccount = Utils.extractTagValue(xml, "op_account");
			result.authorization = Utils.extractTagValue(xml, "op_authorization");
			result.xmlDevData = Utils.extractTagValue(xml, "xmlDevData");
			
			String printDataBlock = Utils.extractTagValue(xml, "printData");
			int startIndex = printDataBlock.indexOf("<PrintData>");
			
			// With two PrintData blocks A and B left, A is read, the text is cut just after A's
			// closing tag so B starts at index 0, B is read, the remainder is empty, indexOf gives
			// -1 and the loop stops.
			while (startIndex >= 0) {
				String printBlock = Utils.extractTagValue(printDataBlock, "PrintData");
				PrintData item = new PrintData();
				
				item.label = Utils.extractTagValue(printBlock, "m_label");
				item.data = Utils.extractTagValue(printBlock, "m_data");
				result.printData.add(item);
				
				try {
					/* continuar despues del "</PrintData>" de este bloque */
					int nextStart = printDataBlock.indexOf("</PrintData>", startIndex) + "</PrintData>".length();
					printDataBlock = printDataBlock.substring(nextStart);
					startIndex = printDataBlock.indexOf("<PrintData>");
					continue;
				} catch (Exception e) {
					/* Corte fuera de rango: no quedan mas datos */
				}
				
				break;
			}
			
			return result;
		}

		public enum ResultCode {
			EXITO(0),
			PENDIENTE(1),
			EN_PROCESO(2),
			FRACASO(3),
			ErrorGeneral(4),
			CuentaInvalida(5),
			TRequestID_invalido(6),
			NoExisteTransaccionAsociadaATRequestID(7),
			TRequestID_noEncontrado(8),
			ErrorRuteandoTransaccion(9),
			DESCONOCIDO(10);
			
			ResultCode(int code) {}
			
			/**
			 * Maps 0 to 9 onto the constants in declaration order; any other value, such as 42 or
			 * -1, yields DESCONOCIDO.
			 */
			public static ResultCode fromCode(int code) {
				switch (code) {
					case 0: return EXITO;
					case 1: return PENDIENTE;
					case 2: return EN_PROCESO;
					case 3: return FRACASO;
					case 4: return ErrorGeneral;
					case 5: return CuentaInvalida;
					case 6: return TRequestID_invalido;
					case 7: return NoExisteTransaccionAsociadaATRequestID;
					case 8: return TRequestID_noEncontrado;
					case 9: return ErrorRuteandoTransaccion;
					default: return DESCONOCIDO;
				}
			}
			
			/**
			 * Parses the text first, so an empty or non-numeric rcode throws
			 * NumberFormatException.
			 */
			public static ResultCode fromString(String code) {
				return fromCode(Integer.parseInt(code));
			}
		}
	}

	public static class PrintData {
		public String label;
		public String data;
	}
}
