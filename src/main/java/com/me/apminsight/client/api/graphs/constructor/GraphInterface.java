/*
 * Declares the contract for turning metric data into chart descriptions returned as JSONObject.
 * The nested GraphType enum gives each chart kind a legend label and a unit string translated
 * through I18NHandlerApi. Fixed series-name arrays give label sets for multi-series charts. The
 * chart methods take data as maps of doubles, lists of such maps, raw object rows or prepared
 * JSON, and each returns a JSONObject.
 */
package com.me.apminsight.client.api.graphs.constructor;

import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface GraphInterface
{
  // Static Objects
  public static enum GraphType
  {
    /**
     * Each constant pairs a legend label with a unit key. The label is kept as written, while the
     * key goes through translation. Some constants share a label and differ only by unit key:
     * TXNTHROUGHPUT and DBTHROUGHPUT both read "Throughput" but carry the rpm and cpm unit keys.
     */
    APDEX( "Server", "" ),
    RESPONSETIME( "ResponseTime", "apminsight.units.ms" ),
    AVGRESPONSETIME( "Avg. Response Time", "apminsight.units.ms" ), //No I18n
    TXNTHROUGHPUT( "Throughput", "apminsight.units.rpm" ),
    DBTHROUGHPUT( "Throughput", "apminsight.units.cpm" ), //No I18n
    TIMESPENT( "Time Spent", "apminsight.units.ms" ),//No I18n
    DATATHROUGHPUT( "DataThroughPut", "apminsight.units.mb" ),//No I18n
    COLLECTIONCOUNT( "Count", "" ),//No I18n
    FAILEDCOUNT( "Total Failed Count", "" ),//No I18n
    USAGE( "Usage", "apminsight.units.percent" ),//No I18n
    MEMORY( "Memory", "apminsight.units.mb" ),//No I18n
    SPILITUP( "Splitup", "" ),//No I18n
    SUNBURST( "SunBurst", "" ),//No I18n
    PARAMVALUESTOTAL( "Total", "" ),//No I18n
    PARAMVALUESAVG( "Average", "" ),//No I18n
    RATE( "Rate", "apminsight.units.percent" ),//No I18n
    REQUESTCOUNT( "Total Request count", "" ),//No I18n
    ERRORHISTO( "Total count vs Error Count", "" ),//No I18n
    COUNTDONUT( "Count", "" ),//No I18n
    AVGRTDONUT( "Avg Duration", "" ),//No I18n
    ERRORDONUT( "Error Percentage", "" ),//No I18n
    ELEMENTSIZE( "Element Size", "" ),//No I18n
    RESPONSETIMESPLITUP( "Splitup", "apminsight.units.ms" );
    
    private String legendName;
    private String units;

    /**
     * Runs once per constant when the enum class is initialized, so each unit key is translated at
     * that moment and the result is cached in the units field.
     */
    GraphType( String legend, String unit )
    {
      this.legendName = legend;
      this.units = I18NHandlerApi.getString( unit );
    }
    
    public String getLegendName()
    {
      return legendName;
    }
    
    public String getUnits()
    {
      return units;
    }

    /**
     * The argument is a key, not display text; it is translated before being stored. Because enum
     * constants are shared, the new units value is seen by every later getUnits call on that
     * constant anywhere in the program.
     */
    public void setUnits( String unit )
    {
      this.units = I18NHandlerApi.getString( unit );
    }
  }
  
  /**
   * The reference is implicitly static and final because it is declared in an interface.
   * DBOPN_SERIES, for example, supplies four series names, one for each operation kind.
   */
  public static String[] DBOPN_SERIES = {"select", "insert", "update", "delete"};
  public static String[] MEM_NONHEAP_SERIES = {"Codecache", "Perm", "Permro", "Permrw"};
  public static String[] MEM_HEAP_SERIES = {"Eden", "Survivor", "Tenured"};
  public static String[] THREAD_APP_SERIES = {"live", "daemon", "peak", "sleeping"};
  public static String[] THREAD_DEV_SERIES = {"cputime", "usertime"};
  public static String[] CLASS_SERIES = {"Loaded", "Unloaded"};
  public static String[] EXC_SERIES = {"Warning", "Fatal"};
  public static String[] HTTP_SERIES = {"Bytes In", "Bytes Out"};

  // Graph Based methods -- Generic Methods
  public JSONObject getLineChart( Map<String, Double> dataTable, GraphType graph ) throws Exception;

  /**
   * These overloads differ only in how legends arrive (as an array or a list) and in extras such
   * as an explicit units string or a milestones JSONArray.
   */
  @SuppressWarnings( "rawtypes" )
  public JSONObject getMultilineChart( List<Map<String, Double>> dataTable, String[] Legends, GraphType graphType ) throws Exception;
  
  //for multilineChart with NFChart
  @SuppressWarnings( "rawtypes" )
    public JSONObject getMultilineChart( List<Map<String,Double>> dataTable, String[] Legends, GraphType graphType, String units ) throws Exception;
  
  @SuppressWarnings( "rawtypes" )
  public JSONObject getLineChartCassandra( Map<String, Double> dataTable, GraphType graphType ) throws Exception;

  @SuppressWarnings( "rawtypes" )
  public JSONObject getMultilineChartCassandra( List<Map<String, Double>> dataList, List<String> legendList, GraphType graphType ) throws Exception;

  @SuppressWarnings( "rawtypes" )
  public JSONObject getMultilineChart( List<Map<String, Double>> dataTable, List<String> Legends, GraphType graphType ) throws Exception;

  public JSONObject getMultilineChart( List<Map<String, Double>> dataTable, List<String> Legends, GraphType graphType, JSONArray milestones ) throws Exception;

  /**
   * Besides the per-series maps and legends, this method receives a separate totalMap of doubles.
   */
  public JSONObject getMultiAreaChart( List<Map<String, Double>> dataList, String[] legendList, GraphType graphType, Map<String, Double> totalMap ) throws Exception;

 	/**
	 * method to get MultiLine Chart for translated graph data
 	 */
 	public JSONObject getMultilineChart(JSONArray seriesArray, List<String> labels, String legendName, List<String> offLegends) throws Exception;
 	
 	public JSONObject getlineWithBarChart(List<Map<String, Double>> dataMap, List<GraphType> graphTypes) throws Exception;

	public JSONObject getSplitupChart(Map<String, Double> dataMap, GraphType graphType) throws Exception;

  /**
   * Unlike the other methods, this one takes its rows as Object arrays, together with an untyped
   * Map and a ResourceType.
   */
  @SuppressWarnings( "rawtypes" )
  public JSONObject getSplitupChartWithDrillDown( List<Object[]> splitUpData, Map dataMap, ResourceType resType ) throws Exception;

  /**
   * The groups list and the groupNames list are passed side by side as two separate collections.
   */
  public JSONObject getSunBurstChart( List<Map<String, Double>> groups, List<String> groupNames ) throws Exception;
	
	public JSONObject getlineWithBarChartCassandra( List<Map<String, Double>> dataList , List<GraphType> graphType ) throws Exception;
	
	//No I18n
	public JSONObject getHistoChart(List<ArrayList<Object>> histogramData,GraphType graphType,String[] params) throws Exception;
	
	//No I18n
	public JSONObject getDonutChart(List<ArrayList<Object>> donutData,GraphType graphType) throws Exception;
}
