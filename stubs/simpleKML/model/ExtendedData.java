// Replacement for simpleKML's ExtendedData: a Feature's <ExtendedData> list of Data (null when empty).
package simpleKML.model;

import java.util.List;

public class ExtendedData {

    private List<Data> dataList;

    public List<Data> getDataList() {
        return dataList;
    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
    }
}
