/*
 * Holds one package entry of a wash transition: its identifiers, an optional id card barcode, a
 * count and its list of materials. An entry whose barcode is blank counts as newly added. For such
 * an entry the amount, not the barcode, is what gets shown and edited.
 */
package com.dravotro.disinfectsystem.modules.packing.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WashTransitionItem {

    private Long id;
    private Long tousseInstanceId;
    private String idCardBarcode;

    public String getTousseName() {
        return tousseName;
    }

    public void setTousseName(String tousseName) {
        this.tousseName = tousseName;
    }

    private String tousseName;

    public Long getTousseDefinitionId() {
        return tousseDefinitionId;
    }

    public void setTousseDefinitionId(Long tousseDefinitionId) {
        this.tousseDefinitionId = tousseDefinitionId;
    }

    private Long tousseDefinitionId;

    public List<WashTransitionMaterial> getWashTransitionMaterials() {
        // Creates the list on first access so callers can add to it without a null check; the
        // created list is kept, so later calls return the same object.
        if(washTransitionMaterials== null){
            washTransitionMaterials = new ArrayList<>();
        }
        return washTransitionMaterials;
    }

    public void setWashTransitionMaterials(List<WashTransitionMaterial> washTransitionMaterials) {
        this.washTransitionMaterials = washTransitionMaterials;
    }

    private List<WashTransitionMaterial> washTransitionMaterials;
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTousseInstanceId() {
        return tousseInstanceId;
    }

    public void setTousseInstanceId(Long tousseInstanceId) {
        this.tousseInstanceId = tousseInstanceId;
    }

    public String getIdCardBarcode() {
        return idCardBarcode;
    }

    public void setIdCardBarcode(String idCardBarcode) {
        this.idCardBarcode = idCardBarcode;
    }


    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    private Integer amount;

    /**
     * Blank here means null, empty or whitespace only, as StringUtils.isBlank defines it.
     */
    public boolean newAdded(){
        return StringUtils.isBlank(idCardBarcode);
    }

    public String getBarcodeOrAmount(){

           // A new entry with no amount shows "1", and one with amount 5 shows "5"; an entry with
           // a barcode shows the barcode even when an amount is also set.
           return newAdded()?(amount==null?"1":amount.toString()):getIdCardBarcode();
    }
}
