/*
 * Stand-in for the sign-in service of the product, which is not part of this repository. Where the service signs a
 * user in and opens a session with the user's account and settings, this filter opens the session of the one
 * local user (InsightUtilApi.getActualUserId) for every page request, with the settings the pages read.
 */
package com.calvodex.apminsight.signin;

import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SignInFilter implements Filter {

    /** How often (seconds) the pages of the user reload themselves: the user's setting, as the service keeps it. */
    private static final String RELOAD_PERIOD = "300";

    /** The stand-in reads no settings of the service (containers of Servlet 3.1, as jetty:run's, call this). */
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) request).getSession(true);
        if (session.getAttribute("userid") == null) {
            session.setAttribute("userid", InsightUtilApi.getActualUserId());
            session.setAttribute("customreloadperiod", RELOAD_PERIOD);
        }
        chain.doFilter(request, response);
    }

    /** The sessions end with the server's (containers of Servlet 3.1, as jetty:run's, call this). */
    @Override
    public void destroy() {
    }
}
