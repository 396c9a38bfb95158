/*
 * Records a device model's firmware version name, keyed by model in the fw_info table, together
 * with a list of FileUrlInfo entries. The list has no @Column annotation, so it is not a column of
 * fw_info and has to be filled separately. The no-arg constructor sets model and verName to empty
 * strings but leaves the list null.
 */
package com.zalvenix.wificam.entity;

import java.util.Arrays;
import java.util.List;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "fw_info")
public class FwInfo {

    /**
     * 设备模板名
     */
    @Column(name = "model", isId = true)
    private String model;
    /**
     * 固件版本名
     */
    @Column(name = "verName")
    private String verName;

    /**
     * 文件的下载链接信息，包含url地址、md5、文件存储路径等
     */
    private List<FileUrlInfo> fileUrlInfos;

    public FwInfo(){
        this.model = "";
        this.verName = "";
        this.fileUrlInfos = null;
    }

    /**
     * Keeps the given list reference as is, so later changes to that list show through
     * getFileUrlInfos.
     */
    public FwInfo(String model, String verName, List<FileUrlInfo> fileUrlInfos) {
        this.model = model;
        this.verName = verName;
        this.fileUrlInfos = fileUrlInfos;
    }

    public List<FileUrlInfo> getFileUrlInfos() {
        return fileUrlInfos;
    }

    public String getModel() {
        return model;
    }

    public String getVerName() {
        return verName;
    }

    public void setFileUrlInfos(List<FileUrlInfo> fileUrlInfos) {
        this.fileUrlInfos = fileUrlInfos;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    @Override
    public String toString() {
        // Prints the list through Arrays.toString, so each entry uses FileUrlInfo's own toString,
        // and a null list prints as null.
        return "FwInfo{" +
                "model='" + model + '\'' +
                ", verName='" + verName + '\'' +
                ", fileUrlInfos=" + (fileUrlInfos == null ? null : Arrays.toString(fileUrlInfos.toArray())) +
                '}';
    }
}
