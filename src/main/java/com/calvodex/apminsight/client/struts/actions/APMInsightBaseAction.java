package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.common.logging.APMInsightLogger;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * The base of the APM Insight actions: a DispatchAction (the request parameter named in the mapping, "method",
 * names the method to run) that serves signed-in users only. The actions read the user's settings from the
 * session the sign-in service opened.
 */
public class APMInsightBaseAction extends DispatchAction {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (request.getSession(false) == null) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Request without a signed-in session refused: " + request.getRequestURI());
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }
        return super.execute(mapping, form, request, response);
    }
}
