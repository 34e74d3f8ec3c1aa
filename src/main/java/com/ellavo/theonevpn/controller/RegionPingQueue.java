/*
 * Runs the RegionPing objects for its regions strictly one after another and forwards each result
 * to its own delegate. It is the delegate of every RegionPing it creates. A finished ping clears
 * currentPinger, forwards the result, then starts the next queued ping; the chain stops when
 * polling finds nothing.
 */
package com.ellavo.theonevpn.controller;

import com.ellavo.theonevpn.model.GatewayRegionInfo;

import java.util.ArrayDeque;
import java.util.Queue;

public class RegionPingQueue implements RegionPingDelegate {

    public RegionPingDelegate delegate;

    private Queue<RegionPing> queue = new ArrayDeque<>();
    private RegionPing currentPinger = null;

    public void enqueue(GatewayRegionInfo regionInfo) {
        RegionPing regionPing = new RegionPing(regionInfo);
        regionPing.delegate = this;
        queue.add(regionPing);
    }

    public void start() {
        // poll returns null on an empty queue, leaving currentPinger null so isEmpty reports true.
        currentPinger = queue.poll();
        if (currentPinger == null) {
            return;
        }
        currentPinger.start();
    }

    public boolean isEmpty() {
        return queue.isEmpty() && currentPinger == null;
    }

    @Override
    public void regionPing(GatewayRegionInfo regionInfo) {
        // Cleared before forwarding so the delegate's isEmpty check already counts this ping as
        // done.
        currentPinger = null;
        delegate.regionPing(regionInfo);
        start();
    }
}
