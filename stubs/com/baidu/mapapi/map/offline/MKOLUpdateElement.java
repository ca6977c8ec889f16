// Stand-in for the Baidu map SDK (no registry here serves it): one offline city package.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {
    public int cityID;
    public String cityName;
    public int size;
}
