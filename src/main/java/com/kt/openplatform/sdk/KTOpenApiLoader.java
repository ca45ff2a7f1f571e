/*
 * Loads an XML API specification picked by SDK version and keeps it as an in-memory catalogue of
 * OAuth settings, endpoint settings, API groups, APIs and parameter types. load gets the file
 * location from the openplatform-sdk resource bundle and resolves the file through the class path
 * or as a URL. It parses the file with external entities turned off, then builds objects in a
 * fixed order: oauth and oee, groups with their APIs, types, base-type links, and finally each
 * API's input and output types looked up by id. setLogger must be called before load, because load
 * logs without a null check. The group lookups read maps that only load creates, so they need a
 * load first. The inner classes are non-static, so each object keeps a reference to its loader.
 */
package com.kt.openplatform.sdk;

import com.kt.openplatform.sdk.util.SdkLogger;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import ixtavik.Resource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KTOpenApiLoader implements Serializable {
	private static final long serialVersionUID = -1091340935828092696L;
	/**
	 * Set to true only at the end of a load in which every step succeeded, and to false when any
	 * step throws. Fields assigned before the failing step keep the values from that attempt.
	 */
	private boolean m_bLoaded = false;
	private String  m_sdkVersion  = "";
	private String  m_xmlPath  = "";

	private KTOpenApiOee  m_oeeInfo;
	private KTOpenApiOauth m_oauthInfo;

	/**
	 * Groups and types use LinkedHashMap, so iteration follows document order. m_apis is one flat
	 * map of the APIs from all groups, keyed by API id, so when two groups share an API id the
	 * later group's entry wins.
	 */
	private HashMap<String, KTOpenApiGroup> m_apiGroups;
	private HashMap<String, KTOpenApiType>  m_types;
	private HashMap<String, KTOpenApi> m_apis;
	protected SdkLogger logger;
	public void setLogger(SdkLogger logger){
		this.logger = logger;
	}
	public KTOpenApiLoader() {
		initVars();
	}

	private void initVars () {
		m_xmlPath = "";
		m_sdkVersion = "";
		m_bLoaded = false;
	}

	public boolean isLoaded() {
		return m_bLoaded;
	}

	/**
	 * The bundle lookup and the key lookup sit outside the try, so a missing bundle or key throws
	 * instead of returning false. The same holds for a null logger.
	 */
	public boolean load(String sdkVersion) {
		ResourceBundle bundle = ResourceBundle.getBundle("openplatform-sdk");

		//## XML access path #################################
		String path = bundle.getString("sdk.xml.location");
		URL url = null;
		int i;
		Element eRoot;
		m_sdkVersion = sdkVersion;
		// For example, sdkVersion "1.0" gives "KTApiSpec_1.0.xml" and m_xmlPath
		// "<location>/KTApiSpec_1.0.xml".
		String fileName = "KTApiSpec_"+sdkVersion+".xml";
		logger.debug(">>>"+fileName);
		m_xmlPath = path + "/" + fileName;
		try {

			if(path.equals("classpath")){
				// With "classpath" the file is resolved relative to the Resource class. If it is
				// not found url is null, and the debug line below throws, which ends in a false
				// return.
				url = Resource.class.getResource(fileName);
			}else{
				logger.debug("URL???");
				// Outside classpath mode the location must be a URL prefix such as
				// "file:/opt/spec", because the joined path goes straight to the URL constructor.
				url = new URL(m_xmlPath);
			}
			logger.debug(url.toString());
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// disallow external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// If the parser does not support one of these features, setFeature throws and load
			// returns false.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setIgnoringElementContentWhitespace(true); // Skip whitespaces to prevent whitespace nodes
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(url.openStream(), "utf-8"); //for encoding

			logger.debug(document.toString());
			eRoot = document.getDocumentElement();

			//create oauth & oee
			Element oauth_element = (Element)eRoot.getElementsByTagName("n1:oauth").item(0);
			// The factory is not namespace aware, so tags are matched by their literal "n1:"
			// prefixed name. A document that uses another prefix finds nothing, item(0) is null,
			// and the cast element then throws.
			Element oee_element = (Element)eRoot.getElementsByTagName("n1:oee").item(0);

			// Both constructors read required child elements, so a missing element or an empty one
			// throws here and ends in a false return.
			m_oauthInfo = new KTOpenApiOauth(oauth_element);
			m_oeeInfo = new KTOpenApiOee(oee_element);


			//create Groups & apis
			Element apis_element = (Element)eRoot.getElementsByTagName("n1:apis").item(0);

			// getElementsByTagName searches all descendants, not only direct children.
			NodeList groups_nodeList = apis_element.getElementsByTagName("n1:api_group");
			m_apiGroups = new LinkedHashMap<String, KTOpenApiGroup>(groups_nodeList.getLength());
			m_apis = new HashMap<String, KTOpenApi>();
			for (i = 0; i < groups_nodeList.getLength(); i++) {
				Element group_element = (Element) groups_nodeList.item(i);
				KTOpenApiGroup ktOpenApiGroup = new KTOpenApiGroup(group_element);

				// The group's APIs are merged before the group is stored. If a group id repeats,
				// the later group replaces the earlier one in m_apiGroups, but the earlier group's
				// APIs stay in m_apis.
				m_apis.putAll(ktOpenApiGroup.getApiList());
				m_apiGroups.put(ktOpenApiGroup.getId(), ktOpenApiGroup);
			}


			//create Types
			Element types_element = (Element)eRoot.getElementsByTagName("n1:types").item(0);

			NodeList type_nodeList = types_element.getElementsByTagName("n1:type");
			m_types = new LinkedHashMap<String, KTOpenApiType>(type_nodeList.getLength());
			for (i = 0; i < type_nodeList.getLength(); i++) {
				Element type_element = (Element) type_nodeList.item(i);
				KTOpenApiType ktOpenApiType = new KTOpenApiType(type_element);
				// With a repeated type id the later type replaces the earlier one but keeps the
				// earlier insertion position.
				m_types.put(ktOpenApiType.getId(), ktOpenApiType);
			}

			//base parameter
			Iterator<KTOpenApiType> typeIter = m_types.values().iterator();
			while(typeIter.hasNext()){
				KTOpenApiType type = typeIter.next();
				// Only the direct base is linked. A base id with no matching type leaves the link
				// null, and that type then behaves as if it had no base.
				if ((type.getBase().length() > 0) && (type.getBaseType() == null)) {
					type.setBaseType(m_types.get(type.getBase()));
				}
			}


			//set Input & Output Types
			Iterator<KTOpenApi> iter = m_apis.values().iterator();
			while(iter.hasNext()){
				KTOpenApi api = iter.next();
				// A type_ref with no matching type stores null, and the API's param getters then
				// return null.
				api.setInputType(m_types.get(api.getInputTypeRef()));
				api.setOutputType(m_types.get(api.getOutputTypeRef()));
			}

		} catch (Exception e) {
			// Any failure is caught here, including the NullPointerException that comes from a
			// required element missing in the spec.
			logger.debug("Exception ::::"+e.getMessage());
			m_bLoaded = false;
			return false;
		}

		m_bLoaded = true;
		return true;
	}

	public String getVersion() {
		return m_sdkVersion;
	}
	public KTOpenApiOee getOeeInfo() {
		return m_oeeInfo;
	}
	public KTOpenApiOauth getOauthInfo() {
		return m_oauthInfo;
	}
	public HashMap<String, KTOpenApiGroup> getApiGroupList() {
		return m_apiGroups;
	}
	public KTOpenApiGroup getApiGroup(String group_id) {
		return m_apiGroups.get(group_id);
	}
	/**
	 * Returns the group's own map, so changes by the caller affect the loaded catalogue. An
	 * unknown group id gives null.
	 */
	public HashMap<String,KTOpenApi>  getGroupApiList(String group_id) {
		KTOpenApiGroup grp = m_apiGroups.get(group_id);
		if(grp == null){
			return null;
		}
		return grp.getApiList();
	}

	public KTOpenApi getApiInfo(String group_id, String api_id) {
		KTOpenApiGroup grp = m_apiGroups.get(group_id);

		if(grp == null){
			return null;
		}

		return grp.getApiInfo(api_id);
	}

	public KTOpenApi getApiInfo(String api_id) {
		// m_apis is null until a load gets past the group step, so this lookup returns null before
		// loading instead of throwing.
		if(m_apis == null){
			return null;
		}

		return m_apis.get(api_id);
	}

	public Map<String, KTOpenApi>  getApiList() {
		return m_apis;
	}


	//inner class
	public class KTOpenApiOee implements Serializable  {
		private static final long serialVersionUID = -6960556629776367619L;
		String m_host = "";
		String m_port = "";
		String m_ssl_port = "";
		String m_api_root = "";
		String m_authz_method = "";

		/**
		 * Each value is the text of the first child node of the first matching element, kept as a
		 * string; ports are not parsed as numbers. An element with no text has no first child, and
		 * the call then throws.
		 */
		public KTOpenApiOee(Element element) {
			m_host = ((Element)element.getElementsByTagName("n1:host").item(0)).getFirstChild().getNodeValue();
			m_port = ((Element)element.getElementsByTagName("n1:port").item(0)).getFirstChild().getNodeValue();
			m_ssl_port = ((Element)element.getElementsByTagName("n1:ssl_port").item(0)).getFirstChild().getNodeValue();
			m_api_root = ((Element)element.getElementsByTagName("n1:api_root").item(0)).getFirstChild().getNodeValue();
			m_authz_method = ((Element)element.getElementsByTagName("n1:authz_method").item(0)).getFirstChild().getNodeValue();

		}
		public String getHost() {return m_host;}
		public String getPort() {return m_port;}
		public String getSslPort() {return m_ssl_port;}
		public String getApiRoot() {return m_api_root;}
		public String getAuthzMethod() {return m_authz_method;}

	}

	public class KTOpenApiOauth implements Serializable {
		private static final long serialVersionUID = -5802013996484655464L;
		private String m_version = "";
		private String m_signature_method = "";
		private String m_oauth_root = "";
		private String m_request_token_url = "";
		private String m_authorize_url = "";
		private String m_access_token_url = "";

		public KTOpenApiOauth(Element element) {
			// getAttribute returns an empty string when the attribute is absent, so a missing
			// version gives "".
			m_version = element.getAttribute("version");
			m_signature_method = ((Element)element.getElementsByTagName("n1:signature_method").item(0)).getFirstChild().getNodeValue();
			m_oauth_root = ((Element)element.getElementsByTagName("n1:oauth_root").item(0)).getFirstChild().getNodeValue();
			m_request_token_url = ((Element)element.getElementsByTagName("n1:request_token_url").item(0)).getFirstChild().getNodeValue();
			m_authorize_url = ((Element)element.getElementsByTagName("n1:authorize_url").item(0)).getFirstChild().getNodeValue();
			m_access_token_url = ((Element)element.getElementsByTagName("n1:access_token_url").item(0)).getFirstChild().getNodeValue();
		}

		public String getVersion() { return m_version; }
		public String getSignatureMethod() { return m_signature_method; }
		public String getOauthRoot() { return m_oauth_root; }
		public String getRequestTokenUrl() { return  m_request_token_url; }
		public String getAuthorizeUrl() { return m_authorize_url; }
		public String getAccessTokenUrl() { return m_access_token_url; }
	}

	public class KTOpenApiGroup  implements Serializable {
		private static final long serialVersionUID = -4287818937736093161L;
		String m_name = "";
		String m_id = "";
		String m_desc = "";
		String m_context_name = "";

		HashMap<String, KTOpenApi> m_apis;


		public KTOpenApiGroup(Element element) {
			// The id becomes the key in the loader's group map and is also passed down to every
			// API built below.
			m_id = element.getAttribute("id");
			m_name = element.getAttribute("name");
			m_desc = element.getAttribute("desc");
			m_context_name = element.getAttribute("context_name");

			NodeList api_nodeList = element.getElementsByTagName("n1:api");
			m_apis = new LinkedHashMap<String, KTOpenApi>(api_nodeList.getLength());
			for (int i = 0; i < api_nodeList.getLength(); i++) {
				Element api_element = (Element) api_nodeList.item(i);
				// Each API stores the id of its group, so a flat lookup by API id can still tell
				// which group it came from.
				KTOpenApi newParam = new KTOpenApi(api_element, m_id);
				m_apis.put(newParam.getId(), newParam);
			}
		}

		public String getId() { return m_id; }
		public String getName() { return m_name; }
		public String getContextName() { return m_context_name; }
		public String getDesc() { return m_desc; }


		public HashMap<String, KTOpenApi>  getApis() { return getApiList(); }
		public HashMap<String, KTOpenApi>  getApiList() {
			return m_apis;
		}
		public KTOpenApi getApiInfo(String api_id) {
			return m_apis.get(api_id);
		}

		public String toString() {
			return m_name;
		}
	}

	public class KTOpenApi implements Serializable {
		private static final long serialVersionUID = 2873331952897223770L;
		String m_name = "";
		String m_group_id = "";
		String m_id = "";
		String m_type = "";
		String m_is_pay = "";
		String m_oauth_required = "";

		String m_rest_uri = "";
		String m_http_method = "";

		String m_input_type_ref = "";
		String m_output_type_ref = "";


		KTOpenApiType m_input_type = null;
		KTOpenApiType m_output_type = null;

		public KTOpenApi(Element element, String groupId) {
			m_group_id = groupId;
			m_id = (element.getAttribute("id"));
			m_name = (element.getAttribute("name"));
			// An absent or empty id attribute makes the name serve as the id, so it is the name
			// that keys this API in both maps.
			if(m_id.length() <= 0) {
				m_id = m_name;
			}

			m_type = (element.getAttribute("type"));
			m_is_pay = (element.getAttribute("is_pay"));
			m_oauth_required = (element.getAttribute("oauth_required"));

			Element rest_uri_element = (Element)element.getElementsByTagName("n1:rest_uri").item(0);
			m_http_method = (rest_uri_element.getAttribute("method"));
			// The rest_uri element must contain text; its method attribute gives the HTTP method,
			// or "" if it has none.
			m_rest_uri = (rest_uri_element.getFirstChild().getNodeValue());

			// Every API must have input and output elements, or this throws. Only the type ids are
			// read here; load resolves them to types afterwards.
			m_input_type_ref = ((Element)element.getElementsByTagName("n1:input").item(0)).getAttribute("type_ref");
			m_output_type_ref = ((Element)element.getElementsByTagName("n1:output").item(0)).getAttribute("type_ref");
		}

		public String getId() {return m_id;}
		public String getName() {return m_name;}
		public String getType() {return m_type;}
		public String getRestUri() {return m_rest_uri;}
		public String getHttpMethod() {return m_http_method;}

		public String getInputTypeRef() { return m_input_type_ref; }
		public String getOutputTypeRef() { return m_output_type_ref; }

		public KTOpenApiType getInputType() { return m_input_type; }
		public KTOpenApiType getOutputType() { return m_output_type; }

		/**
		 * Anything other than exactly "false" counts as paid, including "" for a missing attribute
		 * and "idPay". isIdPay matches only "idPay". isRequiredOauth uses the same not-"false"
		 * rule.
		 */
		public boolean isPay() { return (m_is_pay.equals("false") == false); }
		public boolean isIdPay() {
			return (m_is_pay.equals("idPay"));
		}
		public boolean isRequiredOauth() { return (m_oauth_required.equals("false") == false); }


		public void setInputType(KTOpenApiType ktOpenApiType) {m_input_type = ktOpenApiType; }
		public void setOutputType(KTOpenApiType ktOpenApiType) {m_output_type = ktOpenApiType; }

		/**
		 * Returns null when the input type was never resolved. bIncludeBase adds the base type's
		 * params, as getParams describes.
		 */
		public ArrayList<KTOpenApiParam>  getInParams(boolean bIncludeBase) {
			if (m_input_type != null) {
				return m_input_type.getParams(bIncludeBase);
			}

			return null;
		}

		public ArrayList<KTOpenApiParam>  getOutParams(boolean bIncludeBase) {
			if(m_output_type != null) {
				return m_output_type.getParams(bIncludeBase);
			}

			return null;
		}


		/**
		 * Same as getInParams(false): only the type's own params, without the base.
		 */
		public ArrayList<KTOpenApiParam>  getInParams() {
			if (m_input_type != null) {
				return m_input_type.getParams(false);
			}

			return null;
		}

		public ArrayList<KTOpenApiParam>  getOutParams() {
			if(m_output_type != null) {
				return m_output_type.getParams(false);
			}

			return null;
		}



		public String toString() {
			return (m_id + ":" + m_rest_uri);
		}
	}

	public class KTOpenApiType implements Serializable {
		private static final long serialVersionUID = 1122934067383389992L;
		String m_id = "";
		String m_base = "";

		ArrayList<KTOpenApiParam> m_params;
		KTOpenApiType  m_base_type;

		public KTOpenApiType(Element element) {
			m_id = element.getAttribute("id");
			m_base = element.getAttribute("base");

			NodeList param_nodeList = element.getElementsByTagName("n1:param");
			m_params =  new ArrayList<KTOpenApiParam>(param_nodeList.getLength());
			for (int i = 0; i < param_nodeList.getLength(); i++) {
				Element param_element = (Element) param_nodeList.item(i);
				KTOpenApiParam newParam = new KTOpenApiParam(param_element);
				m_params.add(newParam);
			}
		}

		public String getId() { return m_id; }
		public String getBase() { return m_base; }

		public KTOpenApiType getBaseType() { return m_base_type; }
		public void setBaseType(KTOpenApiType ktOpenApiType) { m_base_type = ktOpenApiType; }

		/**
		 * Base params come first and only one level is added. For example, if B has base A and
		 * B.getParams(true) is called, the result is A's own params followed by B's. Params of A's
		 * base are not included, because A is asked with false.
		 */
		public ArrayList<KTOpenApiParam> getParams(boolean bIncludeBase) {
			if(bIncludeBase == true && m_base_type != null) {
				ArrayList<KTOpenApiParam> both = new ArrayList<KTOpenApiParam>();
				both.addAll(m_base_type.getParams(false));
				both.addAll(m_params);
				return both;
			}
				// Returns the type's own list itself, so changes made by the caller affect the
				// type. Only the merged case builds a new list.
				return m_params;
		}

	}

	public class KTOpenApiParam implements Serializable {
		private static final long serialVersionUID = 4269560145832155212L;
		String m_name;
		String m_type;
		String m_desc;

		/**
		 * Missing attributes give "" for name, type or desc.
		 */
		public KTOpenApiParam(Element element) {
			m_name = element.getAttribute("name");
			m_type = element.getAttribute("type");
			m_desc = element.getAttribute("desc");

		}

		public String getName() {
			return m_name;
		}
		public String getType() {
			return m_type;
		}
		public String getDesc() {
			return m_desc;
		}
	}
}
