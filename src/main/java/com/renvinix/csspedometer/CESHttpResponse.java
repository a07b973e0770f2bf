/*
 * Callback for an HTTP status code and action, with either text or a parsed list.
 */
package com.renvinix.csspedometer;

import java.util.ArrayList;

public interface CESHttpResponse
{
    public void processCESHttpResponse( int code , String action , String response );
    public void processCESHttpResponse( int code , String action , ArrayList<String> alist );
}
