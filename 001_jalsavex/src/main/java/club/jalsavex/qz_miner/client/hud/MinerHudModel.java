/*
 * Turns chain client state and preview headers into reactive signals for the miner HUD. Callers
 * push input through header and context, which compare it with cached fields and reproject only
 * what changed. projectStatus fills the armed, sustained, warning, status and expanded signals,
 * and projectDetails rebuilds the row list. Both read the shared header, key flag and confirmation
 * facts, so those caches are updated before either projection runs.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.qz_miner.chain.client.ChainPreviewState;
import club.jalsavex.qz_miner.chain.client.projection.ChainPreviewPresentationHeader;
import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.qz_miner.chain.mode.ChainModeRegistry;
import club.jalsavex.qz_miner.chain.mode.ChainSubMode;
import club.jalsavex.qz_miner.chain.state.ChainClientState;
import club.jalsavex.qz_miner.chain.statemachine.ChainPhase;
import club.jalsavex.uilib.ui.reactive.ReactiveDomain;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

/** Reactive HUD facts. */
public final class MinerHudModel {
    /**
     * Maps a translation key to display text; every localized label and status string passes
     * through it.
     */
    private final Function<String, String> text;
    public final ReadableSignal<String> heading;
    public final Signal<String> status;
    public final Signal<Boolean> expanded;
    public final Signal<List<Row>> rows;
    public final Signal<MinerHudSelection> selection;
    public final Signal<Boolean> armed;
    public final Signal<Boolean> sustained;
    public final Signal<Boolean> warning;
    /**
     * Receives a fresh Object whenever the HUD should register activity; the value carries nothing
     * beyond being a new instance.
     */
    public final Signal<Object> activity;
    public final Signal<Object> navigation;
    /**
     * Running rotation: each selection step adds 30 per horizontal unit and 7.5 per vertical unit,
     * and nothing here resets it.
     */
    public final Signal<Float> bearing;
    private final ConfirmationFacts confirmation=new ConfirmationFacts();
    private ChainPreviewPresentationHeader header;
    /**
     * Last seen chain key state, read by projectStatus for armed, sustained and the ARMED label.
     */
    private boolean key;
    private String locale;
    private long resources;
    private long capabilities;
    /**
     * Last selection intent, compared by identity so a direction counts only once per new intent
     * object.
     */
    private Object selectionIntent;
    /**
     * Stays false until the first context call with non-null state, which then projects everything
     * and fires no navigation pulse.
     */
    private boolean contextSeen;
    /**
     * Starts on CHAIN with CHAIN_BASE; heading is derived from selection and appends " · " plus
     * the subtitle only when a sub-mode is set.
     */
    public MinerHudModel(ReactiveDomain domain,Function<String,String> text){this.text=text;status=domain.signal(text.apply("hud.qz_miner.phase.IDLE"));expanded=domain.signal(false);rows=domain.signal(java.util.Collections.emptyList());selection=domain.signal(new MinerHudSelection(ChainMode.CHAIN,ChainSubMode.CHAIN_BASE,null,text,false));heading=domain.computed(()->{MinerHudSelection current=selection.get();return current.title+(current.subMode==null?"":" · "+current.subtitle);});armed=domain.signal(false);sustained=domain.signal(false);warning=domain.signal(false);activity=domain.signal(null);navigation=domain.signal(null);bearing=domain.signal(0F);projectStatus();projectDetails();}

    /**
     * An identical header reference is ignored; activity pulses when phase, pending flag or cancel
     * reason differ, or when the first header arrives already past IDLE, but not when the header
     * is cleared to null.
     */
    public void header(ChainPreviewPresentationHeader next){if(header==next)return;boolean changed=header!=null&&next!=null&&(header.getPhase()!=next.getPhase()||header.isRemoteRequestPending()!=next.isRemoteRequestPending()||header.getCancelReason()!=next.getCancelReason());if(changed||(header==null&&next!=null&&next.getPhase()!=ChainPhase.IDLE))activity.set(new Object());header=next;projectStatus();projectDetails();}
    /**
     * Uses resource revision 0, so only a language change counts as a translation change.
     */
    public void context(ChainClientState state,boolean known,String language){context(state,known,language,0L);}
    /**
     * A null state is ignored; knownChanged must be read before confirmation.update overwrites
     * confirmed. When no flag changed after the first call, it returns early. A translation or
     * availability change without a new selection only refreshes the current selection's text. A
     * selection change (after the first call) or key change sends the same pulse object to
     * activity and navigation.
     */
    public void context(ChainClientState state,boolean known,String language,long resourceRevision){if(state==null)return;long capabilityRevision=ChainModeRegistry.availabilityRevision();ChainMode nextMode=state.getSelectedMode();ChainSubMode nextSubMode=state.getSelectedSubMode();MinerHudSelection currentSelection=selection.get();boolean selectionChanged=currentSelection.mode!=nextMode||currentSelection.subMode!=nextSubMode;boolean nextKey=state.isChainKeyPressed();boolean keyChanged=key!=nextKey;boolean knownChanged=confirmation.confirmed!=known;boolean confirmationChanged=confirmation.update(state,known);boolean translationChanged=!java.util.Objects.equals(locale,language)||resources!=resourceRevision;boolean availabilityChanged=capabilities!=capabilityRevision;Object nextIntent=state.getSelectionIntent();int horizontal=selectionIntent==nextIntent?0:state.getSelectionDirection();selectionIntent=nextIntent;if(contextSeen&&!selectionChanged&&!keyChanged&&!confirmationChanged&&!translationChanged&&!availabilityChanged)return;if(!contextSeen||selectionChanged)projectChoice(nextMode,nextSubMode,contextSeen?currentSelection:null,horizontal);else if(translationChanged||availabilityChanged)selection.set(currentSelection.refresh(text));if((contextSeen&&selectionChanged)||keyChanged){Object pulse=new Object();activity.set(pulse);navigation.set(pulse);}key=nextKey;locale=language;resources=resourceRevision;capabilities=capabilityRevision;if(!contextSeen||keyChanged||knownChanged||translationChanged)projectStatus();if(!contextSeen||confirmationChanged||translationChanged)projectDetails();contextSeen=true;}
    /**
     * Passes the previous selection (null on the first call) so the new one can compute its step;
     * a zero step leaves bearing unchanged, while horizontal 1 and vertical 0 adds 30.
     */
    private void projectChoice(ChainMode mode,ChainSubMode subMode,MinerHudSelection previous,int horizontal){MinerHudSelection next=new MinerHudSelection(mode,subMode,previous,text,true,horizontal);selection.set(next);if(next.horizontal!=0||next.vertical!=0)bearing.set(bearing.get()+next.horizontal*30F+next.vertical*7.5F);}
    /**
     * Before confirmation, the status shows the sync-pending text instead of the phase; with the
     * key held in IDLE, it shows ARMED. A remote timeout or unavailable suffix takes precedence
     * over the pending suffix. The HUD stays expanded while the key is held, the phase is not
     * IDLE, a request is pending or any cancel reason is set.
     */
    private void projectStatus(){ChainPhase phase=header==null?ChainPhase.IDLE:header.getPhase();boolean pending=header!=null&&header.isRemoteRequestPending();boolean warningRemote=header!=null&&(header.getCancelReason()==ChainPreviewState.CancelReason.REMOTE_TIMEOUT||header.getCancelReason()==ChainPreviewState.CancelReason.REMOTE_UNAVAILABLE);armed.set(key);sustained.set(key||phase!=ChainPhase.IDLE||pending);warning.set(warningRemote);String phaseStatus=text.apply(confirmation.confirmed?"hud.qz_miner.phase."+(key&&phase==ChainPhase.IDLE?ChainPhase.ARMED:phase).name():"hud.qz_miner.sync.pending");if(warningRemote)phaseStatus=phaseStatus+" · "+text.apply(header.getCancelReason()==ChainPreviewState.CancelReason.REMOTE_TIMEOUT?"hud.qz_miner.preview.remote.timeout":"hud.qz_miner.preview.remote.unavailable");else if(pending)phaseStatus=phaseStatus+" · "+text.apply("hud.qz_miner.preview.remote.pending");status.set(phaseStatus);expanded.set(key||phase!=ChainPhase.IDLE||(header!=null&&(pending||header.getCancelReason()!=ChainPreviewState.CancelReason.NONE)));}

    /**
     * Rows keep a fixed order: radius, blocks and groups always appear, and the rest appear only
     * when their flags allow. Radius reads requested then accepted, for example "8 / 6" once
     * confirmed, or "8 / " plus the pending text before that. The list is published unmodifiable.
     */
    private void projectDetails(){List<Row> next=new ArrayList<Row>();String pending=text.apply("hud.qz_miner.sync.pending");add(next,"radius","hud.qz_miner.short.radius",confirmation.requestedRadius+" / "+(confirmation.confirmed?Integer.valueOf(confirmation.acceptedRadius):pending));add(next,"blocks","hud.qz_miner.short.blocks",confirmation.requestedBlocks+" / "+(confirmation.confirmed?Integer.valueOf(confirmation.acceptedBlocks):pending));add(next,"groups","hud.qz_miner.short.groups",text.apply(confirmation.groupsAccepted?"hud.qz_miner.sync.confirmed":"hud.qz_miner.sync.pending"));if(confirmation.confirmed&&confirmation.serverMatched>0)add(next,"server","hud.qz_miner.server_recent.label",String.valueOf(confirmation.serverMatched));if(header!=null){if(header.isPreviewActive())add(next,"preview","hud.qz_miner.short.preview",header.getMatchedCount()+" · "+text.apply(header.isPreviewCompleted()?"hud.qz_miner.preview.completed":"hud.qz_miner.preview.calculating"));if(header.isRemoteRequestPending())add(next,"remote","hud.qz_miner.short.remote",text.apply("hud.qz_miner.preview.remote.pending"));if(header.getCancelReason()==ChainPreviewState.CancelReason.REMOTE_TIMEOUT)add(next,"remote","hud.qz_miner.short.remote",text.apply("hud.qz_miner.preview.remote.timeout"));if(header.getCancelReason()==ChainPreviewState.CancelReason.REMOTE_UNAVAILABLE)add(next,"remote","hud.qz_miner.short.remote",text.apply("hud.qz_miner.preview.remote.unavailable"));if(header.isTruncationSignalEnabled()&&header.getTruncationReason()!=ChainPreviewState.TruncationReason.NONE)add(next,"truncated","hud.qz_miner.preview.truncated.label",text.apply("hud.qz_miner.preview.truncated.reason."+header.getTruncationReason().name().toLowerCase(Locale.ROOT))+" · "+header.getTruncatedCount());if(header.isExecutionProgressEnabled()&&header.getMatchedCount()>0)add(next,"estimate","hud.qz_miner.preview.estimate",header.getExecutedCount()+" / "+header.getMatchedCount());if(header.isBackendDiagnosticsEnabled()&&!header.getActiveBackendId().isEmpty())add(next,"backend","hud.qz_miner.preview.backend.label",header.getActiveBackendId()+(header.getBackendFallbackReason().isEmpty()?"":" · "+header.getBackendFallbackReason()));}rows.set(Collections.unmodifiableList(next));}
    /**
     * Only the label is translated here; the value is used exactly as built by the caller.
     */
    private void add(List<Row> next,String id,String key,String value){next.add(new Row(id,text.apply(key),value));}

    /**
     * Cached snapshot of requested and server-accepted chain limits, used to detect changes and to
     * fill the detail rows.
     */
    private static final class ConfirmationFacts{
        boolean confirmed,groupsAccepted;
        int requestedRadius,acceptedRadius,requestedBlocks,acceptedBlocks,serverMatched;

        /**
         * Returns false when all seven values match the cache; otherwise it copies every value and
         * returns true.
         */
        boolean update(ChainClientState state,boolean nextConfirmed){boolean groups=state.isObjectGroupSyncAccepted();int nextRequestedRadius=state.getRequestedChainRadius(),nextRadius=state.getServerChainRadius(),nextRequestedBlocks=state.getRequestedChainMaxBlocks(),nextBlocks=state.getServerChainMaxBlocks(),nextMatched=state.getServerMatchedTargetCount();if(confirmed==nextConfirmed&&groupsAccepted==groups&&requestedRadius==nextRequestedRadius&&acceptedRadius==nextRadius&&requestedBlocks==nextRequestedBlocks&&acceptedBlocks==nextBlocks&&serverMatched==nextMatched)return false;confirmed=nextConfirmed;groupsAccepted=groups;requestedRadius=nextRequestedRadius;acceptedRadius=nextRadius;requestedBlocks=nextRequestedBlocks;acceptedBlocks=nextBlocks;serverMatched=nextMatched;return true;}
    }
    public SceneNode content(ScenePageContext context){return content(context,false);}
    /**
     * Row equality and hash cover id, label and value, so rows rebuilt from the same facts compare
     * equal.
     */
    public SceneNode content(ScenePageContext context,boolean preview){return new MinerHudAppearance(context).content(this,preview);}    public static final class Row{public final String id,label,value;Row(String id,String label,String value){this.id=id;this.label=label;this.value=value;}@Override public boolean equals(Object other){if(!(other instanceof Row))return false;Row row=(Row)other;return id.equals(row.id)&&label.equals(row.label)&&value.equals(row.value);}@Override public int hashCode(){return java.util.Objects.hash(id,label,value);}}
}
