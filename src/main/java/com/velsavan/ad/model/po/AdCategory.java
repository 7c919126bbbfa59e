package com.velsavan.ad.model.po;

import java.util.List;

/**
 * Public fields: newuserImpressionCount starts at 0 and placements is null until assigned.
 */
public class AdCategory {
    /**
     * newuserImpressionCount newuser展示次数
     */
    public int newuserImpressionCount;

    /**
     * placements 广告下所有 placement 的列表
     */
    public List<AdPlacement> placements;
}
