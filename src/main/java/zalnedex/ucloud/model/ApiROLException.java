/*
 * Checked error raised by ApiROL when credentials, delete codes or upload files are missing.
 */
package zalnedex.ucloud.model;

public class ApiROLException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public ApiROLException (String detailMessage) {
		super(detailMessage);
	}
}
