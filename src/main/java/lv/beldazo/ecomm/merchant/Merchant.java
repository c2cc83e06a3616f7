/*
 * Drives a bank e-commerce gateway from a properties configuration. Loading checks the mandatory
 * keys and fills in the encoding defaults. An mtbcParams is then built from the same Properties
 * and pushes keystore, proxy and cipher settings into JVM system properties. Each request method
 * opens a new mtbConnection, writes one URL-encoded form line such as
 * command=C&trans_id=...&client_ip_addr=..., and returns the whole reply text. Any exception
 * becomes a string starting with "error: ", which main uses to choose stderr over stdout.
 */
package lv.beldazo.ecomm.merchant;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

public class Merchant {

	private static final String REV = "$Header: /cvsroot/TRM/rtps/ecomm/EcommMerchant/lv/beldazo/ecomm/merchant/Merchant.java,v 1.19 2006/10/31 10:14:17 jdoe Exp $";

    	/**
    	 * Built by both constructors only after the properties are loaded, because its constructor
    	 * reads them through this object's props; its Conn field is replaced by every request.
    	 */
    	mtbcParams params;
	//Timing stuff
	static final long startTime=System.currentTimeMillis();
	/**
	 * Starts empty; loadProperties(String) loads the file into this instance, while
	 * loadProperties(Properties) swaps in the caller's object and adds defaults to it directly.
	 */
	Properties props=new Properties();
	/**
	 * A missing or unreadable file, or an absent mandatory key, throws ConfigurationException
	 * before params is built, so no object is created.
	 */
	public Merchant(String configFile) throws ConfigurationException {
		loadProperties(configFile);
		params=new mtbcParams(this);
	}
	/**
	 * Keeps the given Properties itself, so the encoding defaults added during checking also
	 * appear in the caller's object.
	 */
	public Merchant(Properties props)
		throws ConfigurationException {
		loadProperties(props);
		params=new mtbcParams(this);
	}

	static void printElapsed(String msg) {
		// Integer division by 10 gives hundredths of a second, then dividing by 100.0 gives
		// seconds: 12345 ms since class load becomes 1234, then 12.34.
		double diff=Math.round((System.currentTimeMillis()-startTime)/10)/100.0;
		msg=msg+" ("+diff+" sec)";
		System.err.println(msg);
	}
	/**
	 * A missing key with a non-null default gets that default, a missing key without one throws
	 * only if mandatory, and a present key is written back. Because getProperty also searches a
	 * Properties' defaults table, that write-back copies such a value into the main table.
	 */
	private void checkProperty(String propName, String defValue, boolean mandatory)
		throws ConfigurationException {
		String tmp;
		if((tmp=props.getProperty(propName))==null) {
			if(defValue!=null) {
				props.setProperty(propName,defValue);
			} else {
				if(mandatory)
					throw new ConfigurationException("mandatory property '"+propName+"' absent in property file");
			}
		} else
			props.setProperty(propName,tmp);
	}
	public void loadProperties(String fileName)
		throws ConfigurationException {
		// try-with-resources closes the stream even when load fails; the IOException text is kept
		// in the message by the two-argument ConfigurationException.
		try (FileInputStream in=new FileInputStream(fileName)) {
			props.load(in);
		} catch (IOException e) {
			throw new ConfigurationException("exception reading property file ("+fileName+")", e);
		}
		loadProperties(props);
	}
	public void loadProperties(Properties prop)
		throws ConfigurationException {
		// From here on props is the caller's object; keys already present in it are kept.
		props=prop;
		// connection.timeout is not checked here; mtbcParams treats its absence as no explicit
		// timeout.
		checkProperty("bank.server.url", null, true);
		checkProperty("https.proxy.host", null, false);
		checkProperty("https.proxy.port", null, false);
		checkProperty("https.handler", null, false);
		checkProperty("https.cipher", null, false);
		checkProperty("keystore.file", null, true);
		checkProperty("keystore.type", null, true);
		checkProperty("keystore.password", null, true);
		// The literal "default" makes the request methods use URLEncoder's platform-default form,
		// and guarantees these two keys are non-null when compareTo is called on them later.
		checkProperty("encoding.source" , "default", false);
		checkProperty("encoding.native" , "default", false);
	}
	//Takes two params: config file,command
	public static void main(String[] args) {
                String command;
                // Both a config file and a switch are required; anything shorter only prints the
                // usage text.
                if (args.length<2) {  
                   System.out.println(helpMe());
                   return;
                }
                // The second argument must look like a switch, so "merchant cfg.properties v"
                // prints help instead of running.
                if (!args[1].startsWith("-")) {  
                   System.out.println(helpMe());
                   return;
                }
                
                String ima_config_file=args[0];
		Merchant ima;
		try {
			ima=new Merchant(ima_config_file);
		} catch (ConfigurationException e) {
			System.err.println("error: "+e.getMessage());
			return;
		}
		
		String result;
		command=args[1].toLowerCase();
		// Only the character after the dash counts, in lower case, so "-V" and "-verify" both
		// select 'v' and a bare "-" falls back to 'h'. This lower-case character is also what
		// sendTransData sends as command=.
		char choice= command.length()>1 ? command.charAt(1) : 'h';
		String amount=null;
		String currency=null;
		String transid= null;
		String ipaddr=null;
		String language=null;
		String description =null;
		String reqtype=null;
			// Each branch checks for an exact argument count; any other count sets result to the
			// help text, and that break leaves the switch before a request is sent.
			switch( choice ) 	{ 
			case 'v':	reqtype="SMS";
                                // Positional: 5 arguments give amount, currency and client IP; 6
                                // add a description; 7 add a language, so a language can only
                                // follow a description.
                                if (args.length==5) {
                                      amount=args[2];
                                      currency=args[3];
                                      ipaddr=args[4];				
                                } else
                                if (args.length==6) {
                                      amount=args[2];
                                      currency=args[3];
                                      ipaddr=args[4];
				      description=args[5];
				} else
                                if (args.length==7) {
                                      amount=args[2];
                                      currency=args[3];
                                      ipaddr=args[4];
				      description=args[5];
                                      language=args[6];
				} else {
	                        result = helpMe();
				break;
				}
				// transid stays null for -v and -a, so no trans_id is sent.
				result = ima.sendTransData(choice, amount, currency, ipaddr, description, reqtype, transid, language);           
				break;
			case 'a':	reqtype="DMS";
                                if (args.length==5) {
                                      amount=args[2];
                                      currency=args[3];
                                      ipaddr=args[4];				
                                } else
                                if (args.length==6) {
                                      amount=args[2];
                                      currency=args[3];
                                      ipaddr=args[4];
				      description=args[5];
				} else
                                if (args.length==7) {
                                      amount=args[2];
                                      currency=args[3];
                                      ipaddr=args[4];
				      description=args[5];
                                      language=args[6];
				} else {
	                        result = helpMe();
				break;
				}
				result = ima.sendTransData(choice, amount, currency, ipaddr, description, reqtype, transid, language);           
				break;

			case 't':	reqtype="DMS";
                                // Every argument sits one place further right because the DMS
                                // authorization id comes first at args[2] and is sent as trans_id.
                                if (args.length==6) {
                                	transid=args[2];
					amount=args[3];
                                	currency=args[4];
                                	ipaddr=args[5];
				} else
                                if (args.length==7) {
                                	transid=args[2];
					amount=args[3];
                                	currency=args[4];
                                	ipaddr=args[5];
                                	description=args[6];
				} else
                                if (args.length==8) {
                                	transid=args[2];
				        amount=args[3];
                                	currency=args[4];
                                	ipaddr=args[5];
                                	description=args[6];
                                	language=args[7];
                                } else {
	                        	result = helpMe();
					break;
				}
				result = ima.sendTransData(choice, amount, currency, ipaddr, description, reqtype, transid, language);      
				break;
 
			// Needs exactly a trans_id and a client IP.
			case 'c':	if(args.length==4) {
					   result = ima.getTransResult(args[2],args[3]);
					  } else result = helpMe();
					  break;
			// Reversal takes a transaction id and an amount; no client IP is sent.
			case 'r':	if(args.length==4){
			                        transid=args[2];
						amount=args[3];
					  result= ima.reverse(transid, amount);
					  } else result = helpMe();
					break;
			// Any arguments after -b are ignored.
			case 'b':	result = ima.closeDay();
					break;
			case 'h':	result = helpMe();
					break;

			default: 	result = helpMe();
			
			}
	
			// Request methods return text starting with "error: " on any exception, and that goes
			// to stderr. Everything else goes to stdout with print, since getMessage already ends
			// each reply line with a newline.
			if(result.startsWith("error:")) {
				System.err.println(result);
			} else {
				System.out.print(result);
			}   		
	}
	/**
	 * Returns the usage text for main to print; the argument counts it lists match the branches in
	 * main.
	 */
	public static String helpMe() {
		return
                  "e-commerce Integrated Merchant Agent (IMA) v.2.0.1\n"+
                  "(C) Acme Payments 2004\n"+
                  "\n"+
                  "usage:\n"+
                  " merchant config_file switch [arguments]\n"+
                  "\n"+
                  "switches and corresponding arguments:\n"+
                  " -h                                - prints this help information\n"+
                  " -v amount currency client_ip_addr [description] [language]\n"+
 	          "                                   - starts a new SMS transaction\n"+
                  " -a amount currency client_ip_addr [description] [language]\n"+
                  "                                   - starts a new DMS authorization\n"+
                  " -t auth_id amount currency client_ip_addr [description] [language]\n"+
                  "                                   - creates transaction for previously\n"+
                  "                                     started DMS authorization\n"+
                  " -c trans_id client_ip_addr        - returns transaction result\n"+
                  " -r trans_id amount                - process transaction reversal\n"+
                  " -b                                - closes current business day\n"+
                  "arguments:\n"+
                  " trans_id - transaction identifier (28 characters)\n"+
                  " auth_id - authorization identifier (28 characters)\n"+
                  " amount - transaction amount (up to 12 numeric characters)\n"+
                  " currency - transaction currency code (ISO 4217) (3 numeric characters)\n"+
                  " client_ip_addr - ip address of client (15 characters)\n"+
                  " description - transaction description (up to 125 characters) (optional)\n"+
                  " language - transaction language (up to 32 characters) (optional)\n"+
                  "   Note! If language is used, description becomes mandatory!\n"+
                  "output:\n"+
                  " consult documentation for output parameters\n";
       }
 	// implementation of SMS transaction initiation
	public String sendTransData(String amount, String currency, String ipaddr,
                String description) {
                // Same request as the four-argument startSMSTrans: an SMS transaction with
                // upper-case command V and no trans_id or language.
                return sendTransData('V', amount, currency, ipaddr, description, "SMS", null, null); 
        }

        public String startSMSTrans(String amount, String currency, String ipaddr,
                String description) {
                return sendTransData('V', amount, currency, ipaddr, description, "SMS", null, null);
        }

        /**
         * Starts a DMS authorization with command A; makeDMSTrans later completes such an
         * authorization when given its id.
         */
        public String startDMSAuth(String amount, String currency, String ipaddr,
                String description) {
                return sendTransData('A', amount, currency, ipaddr, description, "DMS", null, null);
        }

        /**
         * authid is sent as trans_id, with command T.
         */
        public String makeDMSTrans(String authid, String amount, String currency, String ipaddr,
                String description) {
                return sendTransData('T', amount, currency, ipaddr, description, "DMS", authid, null);
        }

        /**
         * The language forms match the four-argument ones but also send language; a null language
         * is simply omitted.
         */
        public String sendTransData(String amount, String currency, String ipaddr,
		String description, String language) {
                return sendTransData('V', amount, currency, ipaddr, description, "SMS", null, language);
        }

        public String startSMSTrans(String amount, String currency, String ipaddr,
                String description, String language) {
                return sendTransData('V', amount, currency, ipaddr, description, "SMS", null, language);
        }

        public String startDMSAuth(String amount, String currency, String ipaddr,
                String description, String language) {
                return sendTransData('A', amount, currency, ipaddr, description, "DMS", null, language);
        }

        public String makeDMSTrans(String authid, String amount, String currency, String ipaddr,
                String description, String language) {
                return sendTransData('T', amount, currency, ipaddr, description, "DMS", authid, language);
        }

              
     	public String sendTransData(char command, String amount, String currency, String ipaddr,
        	String description, String type, String transid, String language) {
	 String response;
        // Both are non-null after loadProperties, which defaults them to "default".
        String encoding_from = props.getProperty("encoding.source");
        String encoding_to  = props.getProperty("encoding.native");
	try {
			mtbConnection webcon=new mtbConnection(params);
			String output = "command="+command+"&amount="+encodeParam(amount,encoding_to)+"&currency="+encodeParam(currency,encoding_to)+"&client_ip_addr="+encodeParam(ipaddr,encoding_to);
                        // With the "default" marker every optional value uses the platform
                        // charset; otherwise encoding.native names the charset for all parameters.
                        if(encoding_to.compareTo("default")==0) { 
                           if(type != null) { output += "&msg_type="+URLEncoder.encode(type); }
                           if(description != null) { output += "&description="+URLEncoder.encode(description); } 
                           if(transid != null) { output += "&trans_id="+URLEncoder.encode(transid); }
                           if(language != null) { output += "&language="+URLEncoder.encode(language); }
			}  
                        else {    

                           if(type != null) { output += "&msg_type="+URLEncoder.encode(type,encoding_to); }
                           // The description's bytes in encoding.source are reread as
                           // encoding.native text before URL encoding. A charset name the JVM does
                           // not know makes this throw UnsupportedEncodingException, and the
                           // method then returns an error string.
                           if(description != null) { byte con[] = description 
                                                     .getBytes(encoding_from) ;  
                                                     String converted_description 
                                                     = new String(con, encoding_to);
					 output += "&description="+URLEncoder.encode(converted_description,encoding_to); } 
                           if(transid != null) { output += "&trans_id="+URLEncoder.encode(transid,encoding_to);  }
                           if(language != null) { output += "&language="+URLEncoder.encode(language,encoding_to);  }
			}
			 
                        // write opens a new connection and sends the line; getMessage must come
                        // after it because it reads from the connection that write opened.
                        webcon.write(output);
	                response=webcon.getMessage();
	} catch(Exception e) {response="error: "+e.toString();}
	return response;
	}

	/**
	 * String.valueOf turns null into the text "null", so a missing amount is sent as amount=null
	 * instead of failing.
	 */
	private static String encodeParam(String value, String encoding) throws UnsupportedEncodingException {
		if(encoding.compareTo("default")==0) {
			return URLEncoder.encode(String.valueOf(value));
		}
		return URLEncoder.encode(String.valueOf(value), encoding);
	}

	/**
	 * Asks for a transaction's result with command C. Unlike the client IP, a null transid is
	 * passed straight to URLEncoder.encode, which throws, so the result is an error string.
	 */
	public String getTransResult(String transid,String ipaddr) {
		String response;
                String encoding_to  = props.getProperty("encoding.native");
		try {
			mtbConnection webcon=new mtbConnection(params);
                        if(encoding_to.compareTo("default")==0) {
                                webcon.write("command=C&trans_id="+URLEncoder.encode(transid)+"&client_ip_addr="+encodeParam(ipaddr,encoding_to));
	                } else {
		                webcon.write("command=C&trans_id="+URLEncoder.encode(transid,encoding_to)+"&client_ip_addr="+encodeParam(ipaddr,encoding_to));
			}
			response=webcon.getMessage();
		}catch(Exception e) {response="error: "+e.toString();}
		return response;
	}
	/**
	 * Reverses a transaction with command R; amount goes through encodeParam, while transid is
	 * encoded directly in the configured charset.
	 */
	public String reverse(String transid,String amount) {
		String response;
                String encoding_to  = props.getProperty("encoding.native");

		try {
			mtbConnection webcon=new mtbConnection(params);
                        if(encoding_to.compareTo("default")==0) {
                                webcon.write("command=R&amount="+encodeParam(amount,encoding_to)+"&trans_id="+URLEncoder.encode(transid));
			} else {
	                        webcon.write("command=R&amount="+encodeParam(amount,encoding_to)+"&trans_id="+URLEncoder.encode(transid,encoding_to));
			}
			response=webcon.getMessage();
		}catch(Exception e) {response="error: "+e.toString();}
		return response;
	}
	/**
	 * Closes the business day with the bare line command=B; there are no parameters, so no
	 * encoding settings are read.
	 */
	public String closeDay() {
		String response;
		try {
			mtbConnection webcon=new mtbConnection(params);			
			webcon.write("command=B");
			response=webcon.getMessage();
		}catch(Exception e) {response="error: "+e.toString();}
		return response;
	}	
}
