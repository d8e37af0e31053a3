/*
 * Exports a report page, sent by the client as an HTML fragment, as a downloadable PDF or HTML
 * file. The fragment is entity-decoded and sanitized, then placed into a template together with a
 * title, a time-range line and a logo. For PDF, the template is rendered to a temporary file that
 * is streamed out and then deleted. For HTML, relative image and stylesheet paths are made
 * absolute before the markup is written. On failure a 500 is sent unless the response is already
 * committed.
 */
package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.client.util.ApmInsightActionUtil;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.FileUtil;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Level;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Safelist;

public class ReportAction extends APMInsightBaseAction {


	public ActionForward exportPage(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception{

		String timeWindowId = request.getParameter("twID"); 
		String selectedDay = request.getParameter("selectDate"); 
		String exportAs = request.getParameter("exportAs");
		String exportPageName = "APM_Insight_" + request.getParameter("tab");
		TimeWindow tw = TimeWindow.getTimeWindowForTimeWindowId(timeWindowId);
		// Start and end times for the chosen window and day; index 0 and index 1 fill the two
		// slots of the duration line.
		Long timePeriod[] = tw.getStartAndEndTime(selectedDay);
		String export_template = ApmInsightActionUtil.getExportPageTemplate();

		try {
			String reportData = request.getParameter("data");

			// Without `data`, none of the placeholders in this block are replaced.
			if (reportData != null) {
				// Entities are decoded before `Jsoup.clean` so that encoded markup is sanitized as
				// real tags. The relaxed safelist also keeps `class` on every element.
				reportData = reportData.replaceAll("&lt;","<").replaceAll("&gt;",">").replaceAll("&quot;","\"").replaceAll("&apos;","'");
				reportData = Jsoup.clean(reportData, Safelist.relaxed().addAttributes(":all", "class"));
				// The tab name is HTML-escaped; `String.valueOf` turns a missing tab into the text
				// "null".
				export_template = export_template.replace("$REPORT_TITLE", I18NHandlerApi.getString("apminsight.report.title",new Object[]{Entities.escape(String.valueOf(request.getParameter("tab")))}))
						.replace("$REPORT_TIMESTAMP", I18NHandlerApi.getString("apminsight.report.duration",
								new String[]{I18NHandlerApi.getDateAndTimeString(timePeriod[0]), I18NHandlerApi.getDateAndTimeString(timePeriod[1])}))
				.replace("$LOGO_PATH", "file:///" + APMInsightClientUtilAPI.getLogoForReport())
				.replace("$EXPORT_CONTENT", reportData);
			}
			if(exportAs.equalsIgnoreCase("pdf")) {
				// The PDF renderer reads the stylesheet from the local install directory through a
				// file URL.
				export_template = export_template.replace("$STILESHEET_PATH", "file:///"+ InsightUtilApi.getAPMInsightHome() + "/style/apminsight-styles.css");
				response.setContentType("application/pdf");
				response.setHeader("Content-Disposition", "attachment; filename=" + exportPageName + ".pdf");
				String filePath = InsightUtilApi.convertHtmlToPDF(export_template, null);
				File fileToDownload = new File(filePath);
				InputStream in = null;
				ServletOutputStream outs = response.getOutputStream();
				try {
					in =  new BufferedInputStream(new FileInputStream(fileToDownload));
					int ch;
					while ((ch = in.read()) != -1) {
						outs.print((char) ch);
					}
				} finally {
					if (in != null) {
						in.close();
					}
					// The generated file is deleted in the finally block, so it is removed even
					// when streaming fails.
					FileUtil.deleteDirectory(fileToDownload);
					outs.close();
				}
			}else{
				// One collector type uses a fixed public domain; otherwise the domain is this
				// server's host and port.
				String domain = InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) ? "site24x7.com" : request.getServerName()+":"+ request.getServerPort();
				// Makes asset links absolute so the saved HTML file can load images and styles
				// from the server.
				export_template = export_template.replaceAll("/apminsight/images","http://"+domain+"/apminsight/images").replace("$STILESHEET_PATH", "http://"+domain+"/apminsight/style/apminsight-styles.css");
				response.setHeader("Content-Disposition","attachment; filename=" + exportPageName + ".html");
				response.getWriter().write(export_template);
			}
		} catch (Exception e) {
			e.printStackTrace();
			APMInsightLogger.getClientLogger().log(Level.WARNING,"Exception while creating pdf", e);
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return null;
		} finally {
			// The writer is only touched on the HTML path, because the PDF path already used the
			// output stream, and the servlet API forbids using both on one response.
			if (!"pdf".equalsIgnoreCase(exportAs)) {
				response.getWriter().close();
			}
		}

		// Returns null because the response body has already been written directly.
		return null;
	}
}
