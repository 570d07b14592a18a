/*
 * Collects timing and queue-size measurements for an InteractionPayload. Each field is annotated
 * with a dotted name string that differs from its Java name, for example time.pong.ready on
 * pongTime. Values are assigned one at a time through void setters, with no constructor arguments.
 */
package com.teltatec.signalssdk.model.payload;

import com.teltatec.signalssdk.json.JsonField;

@SuppressWarnings("unused")
public class MetricsData {
    /**
     * Fields use boxed Long and Double, so a metric whose setter is never called stays null rather
     * than 0. The setters also accept null.
     */
    @JsonField(name = "time.init.flow.max")
    private Long initFlowTime;
    @JsonField(name = "time.pong.ready")
    private Long pongTime;
    @JsonField(name = "time.pong.e2e")
    private Long pongRequestTime;
    @JsonField(name = "time.keyboard.autoscan.evg")
    private Double keyboardAutoScanTime;
    @JsonField(name = "time.metadata.calculation.max")
    private Long metadataCalcTime;
    @JsonField(name = "time.layout.scanning.avg")
    private Double layoutCalcTime;
    @JsonField(name = "time.interactions.e2e.avg")
    private Double interactionsAvgTime;
    @JsonField(name = "count.queue.size.avg")
    private Double avgQueueSize;

    public void setInitFlowTime(Long initFlowTime) {
        this.initFlowTime = initFlowTime;
    }

    public void setPongTime(Long pongTime) {
        this.pongTime = pongTime;
    }

    public void setPongRequestTime(Long pongRequestTime) {
        this.pongRequestTime = pongRequestTime;
    }

    public void setKeyboardAutoScanTime(Double keyboardAutoScanTime) {
        this.keyboardAutoScanTime = keyboardAutoScanTime;
    }

    public void setMetadataCalcTime(Long metadataCalcTime) {
        this.metadataCalcTime = metadataCalcTime;
    }

    public void setLayoutCalcTime(Double layoutCalcTime) {
        this.layoutCalcTime = layoutCalcTime;
    }

    public void setInteractionsAvgTime(Double interactionsAvgTime) {
        this.interactionsAvgTime = interactionsAvgTime;
    }

    public void setAvgQueueSize(Double avgQueueSize) {
        this.avgQueueSize = avgQueueSize;
    }
}
