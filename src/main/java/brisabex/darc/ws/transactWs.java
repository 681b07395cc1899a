/*
 * Client for a .NET-style SOAP service under the tempuri.org namespace, plus data types describing
 * a form of input and select elements. getBalance builds a SoapObject request, wraps it in an
 * envelope and sends it through callSoapAction, which derives the SOAP action from namespace and
 * method name. The reply is read from the envelope's bodyIn after the call; a SOAP fault becomes a
 * null return. The Form types hold elements with optional input limits or select options that can
 * be looked up by text or value.
 */
package brisabex.darc.ws;

import androidx.annotation.Keep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import brisabex.darc.ATRecargaApp;

import org.xmlpull.v1.XmlPullParserException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import org.ksoap2.transport.HttpTransportSE;

public class transactWs {
    /**
     * Read once when the instance is created, from the transact URL for operator 0.
     */
    public String serviceUrl = ATRecargaApp.getInstance().getTransactUrlForOperator(0);
    public int timeout = 50000;
    /**
     * Prefixed to each method name to form the SOAP action and used as the request namespace.
     */
    private String namespace = "http://tempuri.org/";

    @Keep
    public static class Form {
        public int m_moduleId;
        public List<Element> element;

        public static Form parse(String element) {
            Form ret = null;

            return ret;
        }

        @Keep
        public static class Element {

            public enum ElementType {
                input(1), select(2);
                ElementType(int value) {
                }
            }

            public String m_name;
            public ElementType m_eType;
            public String m_value;
            public inputElement m_input;
            public selectElement m_select;
            public Boolean m_readonly;
        }

        @Keep
        public static class inputElement {
            public enum InputType {
                texto(1), numero(2), dinero(3), password(4), submit(5), fecha(6), hora(7), fechaHora(8);
                InputType(int value) {
                }
            }

            public InputType m_iType;
            public int m_iMinValue;
            public int m_iMaxValue;
        }

        /**
         * Inner (non-static) class, so creating one needs an enclosing Form instance; option is
         * likewise tied to its selectElement.
         */
        @Keep
        public class selectElement {
            public List<option> m_options;

            @Keep
            public class option {
                public String m_value;
                public String m_text;
                public float m_amount;
            }

            public selectElement() {
                this.m_options = new ArrayList<>();
            }

            /**
             * Appends a new option without checking for duplicates and returns it so the caller
             * can adjust it further.
             */
            public option AddOption(String m_text, String m_value, float m_amt) {
                option op = new option();
                op.m_value = m_value;
                op.m_text = m_text;
                op.m_amount = m_amt;
                this.m_options.add(op);
                return op;
            }


            /**
             * Linear search returning the first option whose text equals m_text exactly, or null
             * when none matches or the list is null.
             */
            option GetOptionByText(String m_text) {
                option ret = null;
                if (this.m_options != null) {
                    for (option iterator : this.m_options) {
                        if (iterator.m_text.equals(m_text)) {
                            ret = iterator;
                            break;
                        }
                    }
                }
                return ret;
            }

            /**
             * Same search as GetOptionByText but matching m_value; with duplicate values the
             * earliest added option wins.
             */
            option GetOptionByValue(String m_value) {
                option ret = null;
                if (this.m_options != null) {
                    for (option iterator : this.m_options) {
                        if (iterator.m_value.equals(m_value)) {
                            ret = iterator;
                            break;
                        }
                    }
                }
                return ret;
            }
        }

    }

    public String callSoapAction(String method, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        String soapAction = namespace + method;
        HttpTransportSE transport = new HttpTransportSE(this.serviceUrl, this.timeout);
        // With debug on, the transport keeps the raw response text in responseDump, which is what
        // this method returns.
        transport.debug = true;
        transport.call(soapAction, envelope);
        return transport.responseDump;
    }

    public String getBalance(String informationNumber, String informationPassword) throws IOException, XmlPullParserException {

        String method = "GetBalance";
        SoapObject request = new SoapObject(namespace, method);
        request.addProperty("username", informationNumber);
        request.addProperty("password", informationPassword);
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // The returned dump is not used here; the parsed reply is taken from the envelope, which
        // the transport fills during the call.
        callSoapAction(method, envelope);
        Object resobj = envelope.bodyIn;
        // A SOAP fault is not thrown, so callers must treat a null return as failure.
        if (resobj instanceof SoapFault) {
            return null;
        } else {
            // The balance is the first property of the response object, converted to text.
            return ((SoapObject) resobj).getProperty(0).toString();
        }
    }
}
