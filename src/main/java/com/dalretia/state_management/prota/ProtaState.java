package com.dalretia.state_management.prota;

import com.dalretia.prota_interaction.ProtaStatus;

public class ProtaState {

    public ProtaStatus protaStatus;
}
