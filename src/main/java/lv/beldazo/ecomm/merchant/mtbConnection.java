/*
 * Sends one request line and reads the reply through the HttpURLConnection kept in the shared
 * mtbcParams. write must come first, because it opens the connection that getMessage reads.
 */
package lv.beldazo.ecomm.merchant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;

public class mtbConnection {
	private static final String REV = "$Header: /cvsroot/TRM/rtps/ecomm/EcommMerchant/lv/beldazo/ecomm/merchant/mtbConnection.java,v 1.5 2006/08/16 09:49:26 rroe Exp $";
    mtbcParams params;
	public mtbConnection(mtbcParams params) throws java.io.IOException {
		this.params=params;
	}
	/**
	 * Timeouts are printed, not thrown; other IOExceptions propagate to the calling Merchant
	 * method, which turns them into an error string.
	 */
	public void write(String writetext) throws IOException {
                params.openConnection();
		try {
			PrintWriter out=new PrintWriter(params.Conn. 
                                              getOutputStream());
			out.println(writetext);
			out.close();
		}catch(SocketTimeoutException ste) {
			System.err.println("error: SSL connection problems for output stream ("+ste.getMessage()+")");
		}		
	}

	/**
	 * Each line read gets a "\n", so a reply of lines "a" and "b" becomes "a\nb\n"; on a read
	 * timeout the lines gathered so far are returned.
	 */
	public String getMessage() throws IOException {
		String line;		
		String response="";
 		  try {
			BufferedReader in=new BufferedReader(new InputStreamReader(params.Conn.getInputStream()));
			while((line=in.readLine())!=null) {
				response=response+line+"\n";
			}
			in.close();
		}catch(SocketTimeoutException ste) {
                    System.err.println("error: SSL connection problems for input stream ("+ste.getMessage()+")");
		}		
		return response;
	}
}
