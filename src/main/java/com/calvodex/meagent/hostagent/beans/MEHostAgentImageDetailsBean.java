/*
 * Holds hardware fingerprint values reported for one host: MAC address, disk, RAM and motherboard
 * serials, processor id, video controller, keyboard PnP id and a virtual-machine flag. Every field
 * starts as "--". jsonMapper replaces only the fields whose keys appear in the JSON, so a partial
 * report leaves the rest at "--" or at their earlier values. toString lists all eight fields for
 * logging.
 */
package com.calvodex.meagent.hostagent.beans;

import org.json.JSONObject;

public class MEHostAgentImageDetailsBean {

    private String mac_address = "--";
    private String hdd_sno = "--";
    private String ram_sno = "--";
    private String mother_board_sno = "--";
    private String processor_id = "--";
    private String video_ctrl = "--";
    private String keyboard_pnpid = "--";
    /**
     * Kept as text rather than a boolean; it holds whatever string the JSON carries, or "--".
     */
    private String is_virtual_machine = "--";


    public void setVideo_ctrl(String video_ctrl) {
        this.video_ctrl = video_ctrl;
    }

    public void setIs_virtual_machine(String is_virtual_machine) {
        this.is_virtual_machine = is_virtual_machine;
    }

    public void setHdd_sno(String hdd_sno) {
        this.hdd_sno = hdd_sno;
    }

    public void setKeyboard_pnpid(String keyboard_pnpid) {
        this.keyboard_pnpid = keyboard_pnpid;
    }

    public void setMac_address(String mac_address) {
        this.mac_address = mac_address;
    }


    public void setMother_board_sno(String mother_board_sno) {
        this.mother_board_sno = mother_board_sno;
    }


    public void setProcessor_id(String processor_id) {
        this.processor_id = processor_id;
    }


    public void setRam_sno(String ram_sno) {
        this.ram_sno = ram_sno;
    }

    public String getHdd_sno() {
        return hdd_sno;
    }

    public String getKeyboard_pnpid() {
        return keyboard_pnpid;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getMother_board_sno() {
        return mother_board_sno;
    }

    public String getProcessor_id() {
        return processor_id;
    }

    public String getRam_sno() {
        return ram_sno;
    }

    public String getVideo_ctrl() {
        return video_ctrl;
    }

    public String getIs_virtual_machine() {
        return is_virtual_machine;
    }

    @Override
    public String toString() {
        // The output begins with "{, " because the first field also carries the comma separator.
        return "MEHostAgentImageDetailsBean{" +
                ", mac_address='" + mac_address + '\'' +
                ", hdd_sno='" + hdd_sno + '\'' +
                ", ram_sno='" + ram_sno + '\'' +
                ", mother_board_sno='" + mother_board_sno + '\'' +
                ", processor_id='" + processor_id + '\'' +
                ", video_ctrl='" + video_ctrl + '\'' +
                ", keyboard_pnpid='" + keyboard_pnpid + '\'' +
                ", is_virtual_machine='" + is_virtual_machine + '\'' +
                '}';
    }

    /**
     * Merges into the current state, so a second call with a different object keeps any values
     * from the first that the second lacks. Each present value must be a JSON string; a numeric
     * value fails the cast with ClassCastException.
     */
    public void jsonMapper(JSONObject jsonObject) {
        String val = (String)jsonObject.opt("mac_address");
        if(val != null){
            this.mac_address = val;
        }
        val = (String)jsonObject.opt("hdd_sno");
        if(val != null){
            this.hdd_sno = val;
        }
        val = (String)jsonObject.opt("ram_sno");
        if(val != null){
            this.ram_sno = val;
        }
        val = (String)jsonObject.opt("mother_board_sno");
        if(val != null){
            this.mother_board_sno = val;
        }
        val = (String)jsonObject.opt("processor_id");
        if(val != null){
            this.processor_id = val;
        }
        val = (String)jsonObject.opt("video_ctrl");
        if(val != null){
            this.video_ctrl = val;
        }
        val = (String)jsonObject.opt("keyboard_pnpid");
        if(val != null){
            this.keyboard_pnpid = val;
        }
        val = (String)jsonObject.opt("is_virtual_machine");
        if(val != null){
            this.is_virtual_machine = val;
        }
    }
}
